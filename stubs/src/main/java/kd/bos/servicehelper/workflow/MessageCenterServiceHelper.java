// Stand-in for the host platform: the message centre; it keeps each message sent in the outbox (journal "messages").
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Journal;
import kd.bos.message.api.MessageChannels;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre; each message sent is kept in the outbox (journal channel "messages") with its channel,
 * recipients, title, content and link.
 */
public class MessageCenterServiceHelper {

    /** Keeps the message as sent (later changes to the MessageInfo do not reach it); returns its number in the outbox. */
    public static Long sendMessage(MessageInfo message) {
        MessageChannels channel = MessageChannels.of(message.getNotifyType());
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("channel", channel == null ? message.getNotifyType() : channel.name());
        Map<String, Object> recipients = new LinkedHashMap<>();
        if (message.getUserIds() != null && !message.getUserIds().isEmpty()) {
            recipients.put("users", new ArrayList<>(message.getUserIds()));
        }
        if (message.getParams() != null) {
            for (String key : new String[] {"phone", "email"}) {
                Object to = message.getParams().get(key);
                if (to != null) {
                    recipients.put(key, to instanceof Collection ? new ArrayList<>((Collection<?>) to) : to);
                }
            }
        }
        sent.put("recipients", recipients);
        sent.put("title", message.getTitle());
        sent.put("content", message.getContent());
        sent.put("link", message.getContentUrl());
        sent.put("entity", message.getEntityNumber());
        sent.put("type", message.getMessageType());
        synchronized (MessageCenterServiceHelper.class) {
            Journal.record("messages", sent);
            List<Object> outbox = Journal.entries("messages");
            return (long) outbox.size();
        }
    }
}
