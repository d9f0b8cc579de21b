/*
 * Stand-in for the platform: the message queue service, delivering in-process.
 */
package kd.bos.mq;

/**
 * Creates publishers. A message published to a queue that a consumer is registered on (see
 * {@link MessageBroker}) is delivered to that consumer; every message is recorded in the store.
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * A publisher to the queue of the region.
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        if (queue == null || queue.trim().isEmpty()) {
            throw new IllegalArgumentException("A publisher needs a queue.");
        }
        return new SimplePublisher(region, queue.trim());
    }

    /**
     * Publishes to one queue through the broker until closed.
     */
    private static final class SimplePublisher implements MessagePublisher {

        private final String region;

        private final String queue;

        private volatile boolean closed;

        private SimplePublisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publish(String message) {
            if (closed) {
                throw new IllegalStateException("The publisher of queue " + queue + " is closed.");
            }
            MessageBroker.publish(region, queue, message);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
