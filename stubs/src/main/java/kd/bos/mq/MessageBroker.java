/*
 * Stand-in for the platform: the message broker, delivering each message to the consumer
 * registered on its queue and recording every message in the store.
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityStore;

/**
 * Consumers are registered by the applications in class-path resources named
 * {@value #REGISTRATIONS}, one line "queue = consumer class" per queue. A message published to a
 * registered queue is handed at once, in the publishing thread, to the consumer (one instance per
 * class); a consumer that throws fails its message, the publisher is not told. A message to any
 * other queue belongs to another application and is kept. Either way the message is recorded as
 * an {@value #MESSAGE_ENTITY} row: its queue, body, publisher, and whether it was consumed, failed
 * (with the error) or kept.
 */
final class MessageBroker {

    static final String REGISTRATIONS = "mq-consumers.properties";

    private static final String MESSAGE_ENTITY = "mq_message";

    private static final String STATUS_KEPT = "0";

    private static final String STATUS_CONSUMED = "1";

    private static final String STATUS_FAILED = "2";

    private static final Log LOGGER = LogFactory.getLog(MessageBroker.class);

    private static volatile Map<String, String> consumers;

    private MessageBroker() {
    }

    /**
     * Records the message and, when a consumer listens on the queue, delivers it.
     */
    static void publish(String region, String queue, String body) {
        String messageId = UUID.randomUUID().toString().replace("-", "");
        DynamicObject record = EntityMetadataCache.getDataEntityType(MESSAGE_ENTITY).createInstance();
        record.set("messageid", messageId);
        record.set("region", region);
        record.set("queue", queue);
        record.set("body", body);
        record.set("publisher", RequestContext.get().getCurrUserId());
        record.set("publishtime", new Date());
        String consumerClass = registrations().get(queue);
        if (consumerClass == null) {
            record.set("status", STATUS_KEPT);
            LOGGER.info("message {} to queue {} kept: no consumer listens on it here", messageId, queue);
        } else {
            record.set("consumer", consumerClass);
            deliver(record, consumerClass, messageId, body);
        }
        EntityStore.get().save(Collections.singletonList(record));
    }

    private static void deliver(DynamicObject record, String consumerClass, String messageId, String body) {
        try {
            Object consumer = TypesContainer.getOrRegisterSingletonInstance(consumerClass);
            if (!(consumer instanceof MessageConsumer)) {
                throw new KDBizException(String.format("%s, registered on queue %s, is no message consumer.",
                        consumerClass, record.getString("queue")));
            }
            ((MessageConsumer) consumer).onMessage(body, messageId, false, new DeliveryAcker(messageId));
            record.set("status", STATUS_CONSUMED);
            LOGGER.info("message {} consumed by {}", messageId, consumerClass);
        } catch (RuntimeException e) {
            record.set("status", STATUS_FAILED);
            record.set("error", String.valueOf(e));
            LOGGER.error(String.format("message %s failed in %s", messageId, consumerClass), e);
        } finally {
            record.set("consumetime", new Date());
        }
    }

    /**
     * Queue to consumer class, from every registration resource on the class path; a queue
     * registered twice keeps its first consumer.
     */
    private static Map<String, String> registrations() {
        Map<String, String> loaded = consumers;
        if (loaded != null) {
            return loaded;
        }
        loaded = new HashMap<>();
        try {
            Enumeration<URL> resources = MessageBroker.class.getClassLoader().getResources(REGISTRATIONS);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                Properties properties = new Properties();
                try (InputStream in = resource.openStream()) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                for (String queue : properties.stringPropertyNames()) {
                    String consumer = properties.getProperty(queue).trim();
                    String known = loaded.putIfAbsent(queue.trim(), consumer);
                    if (known != null && !known.equals(consumer)) {
                        LOGGER.warn("queue {} has consumer {}; {} in {} is ignored", queue, known, consumer, resource);
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("The queue registrations can't be read: " + e.getMessage());
        }
        consumers = loaded;
        return loaded;
    }

    /**
     * The handle of one delivery.
     */
    private static final class DeliveryAcker implements MessageAcker {

        private final String messageId;

        private DeliveryAcker(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public String toString() {
            return "MessageAcker[" + messageId + "]";
        }
    }
}
