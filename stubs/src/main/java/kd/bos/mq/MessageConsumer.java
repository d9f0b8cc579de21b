/*
 * Stand-in for the platform: a consumer of a message queue.
 */
package kd.bos.mq;

/**
 * Receives the messages of the queue it is registered on (see {@link MQFactory}).
 */
public interface MessageConsumer {

    /**
     * Handles one message.
     *
     * @param message   the message body as published
     * @param messageId the id of the message
     * @param resend    whether the message was delivered before
     * @param acker     the handle of this delivery
     */
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
