/*
 * Stand-in for the platform: the base of HR queue consumers, handing each message on decoded.
 */
package kd.hr.hbp.business.service.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Receives a message and hands it to {@link #consumeMessage}: a body that is the JSON text of an
 * object arrives as a map of its members (lists as lists), any other body as it is.
 */
public abstract class HRMessageConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(HRMessageConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info("{} receives message {}{}", getClass().getSimpleName(), messageId, resend ? " again" : "");
        consumeMessage(decode(message), messageId, resend, acker);
    }

    /**
     * Handles one decoded message; a failure is thrown.
     */
    protected abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);

    private static Object decode(Object message) {
        if (!(message instanceof String)) {
            return message;
        }
        String text = ((String) message).trim();
        if (!text.startsWith("{")) {
            return message;
        }
        try {
            return JSON.parseObject(text);
        } catch (JSONException e) {
            LOGGER.warn("message body is not JSON, handed on as text: {}", e.getMessage());
            return message;
        }
    }
}
