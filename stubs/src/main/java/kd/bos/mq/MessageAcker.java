/*
 * Stand-in for the platform: the acknowledgement handle handed to a consumer with each message.
 */
package kd.bos.mq;

/**
 * Identifies the delivery of one message to a consumer. The stand-in takes a message as
 * acknowledged when the consumer returns normally and as failed when it throws; the consumers of
 * this module don't acknowledge explicitly.
 */
public interface MessageAcker {
}
