/*
 * Stand-in for the platform: publishes messages to one queue.
 */
package kd.bos.mq;

/**
 * Publishes to the queue it was created for; closed once done.
 */
public interface MessagePublisher {

    /**
     * Releases the publisher; it publishes nothing afterwards.
     */
    void close();

    /**
     * Publishes one message to the queue.
     *
     * @throws IllegalStateException when the publisher is closed
     */
    void publish(String message);
}
