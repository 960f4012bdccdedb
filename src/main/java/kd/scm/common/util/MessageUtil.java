/*
 * Sends SMS and email straight to phone numbers or mailbox addresses instead of to system users.
 * Both public methods call one private builder, which puts the receiver list into a one-entry
 * parameter map keyed by receiver kind, fills a MessageInfo and hands it to the message center.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息工具：不经消息模板，直接向手机号或邮箱（非系统用户）发送短信、邮件
 */
public class MessageUtil {

    private MessageUtil() {
    }

    /**
     * 发送短信
     *
     * @param entityNumber 业务实体
     * @param phones       手机号
     * @param content      内容
     * @param url          跳转链接，可为空
     */
    public static void sendSmsNoConfig(String entityNumber, List<String> phones, String content, String url) {
        // SMS passes a null title, since only email uses one.
        send(entityNumber, "phone", phones, content, null, url, MessageChannels.SMS);
    }

    /**
     * 发送邮件
     *
     * @param entityNumber 业务实体
     * @param emails       邮箱
     * @param content      内容
     * @param title        标题
     * @param url          跳转链接，可为空
     */
    public static void sendEmailNoConfig(String entityNumber, List<String> emails, String content, String title, String url) {
        send(entityNumber, "email", emails, content, title, url, MessageChannels.EMAIL);
    }

    private static void send(String entityNumber, String receiverKey, List<String> receivers, String content, String title,
            String url, MessageChannels channel) {
        MessageInfo messageInfo = new MessageInfo();
        Map<String, Object> param = new HashMap<>(1);
        // The receivers are given under "phone" or "email" rather than as user ids, so the
        // receiver kind and the channel must match.
        param.put(receiverKey, receivers);
        messageInfo.setParams(param);
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(url);
        // The channel's number is sent as text, built by string concatenation.
        messageInfo.setNotifyType(channel.getNumber() + "");
        // The message type is fixed to "message" for both channels.
        messageInfo.setMessageType("message");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
