/*
 * Builds and sends supplier qualification-certification invitations: for each registration record,
 * an HTML email holding a link to the guest supplier-registration form, plus an SMS when the
 * record has a phone number. Both public overloads take the same path. They read the record's
 * fields and start the link with buildUrl. They then append the id, email and validity as
 * AES-encrypted, twice URL-encoded parameters, fill a MessageInfo and hand it to the message
 * center. The overloads differ only in where the id comes from: a map keyed by supplier name, or
 * one id for every record. The SMS reuses the email's MessageInfo and params map, so it must be
 * sent after the email.
 */
package kd.scm.srm.common;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.DateUtil;

/**
 * 供应商资质认证邀请的邮件和短信发送
 */
public class SrmSendEmailUtil {
    private static Log logger = LogFactory.getLog(SrmSendEmailUtil.class);
    /**
     * Sends one email, and optionally one SMS, per record, in array order; ids maps supplier name
     * to the id placed in the link. A record whose supplier name has no entry gets a null supid,
     * and supid.toString() then throws inside the try. That becomes a KDBizException that stops
     * the loop, and records already handled have already been sent.
     */
    public static void sendEmail(DynamicObject[] dataEntities, Map<String, Long> ids) {
        logger.info("发放rfi的id集合"+ids);
        for (DynamicObject bill : dataEntities) {
            //供应商名称
            String suppliername = bill.getString("suppliername");
            //联系人
            String linkman = bill.getString("linkman");
            //采购组织名称
            String orgName=bill.getDynamicObject("org").getString("name");
            //获取邮件有效期
            Date mailvalidity = bill.getDate("mailvalidity");
            // The body is HTML, built in order: greeting paragraph, invitation paragraph, link
            // paragraph from the resource template, then the organisation name as signature.
            StringBuilder message = new StringBuilder();
            message.append("<p>");
            //邮箱
            String email = bill.getString("email");
            message.append(ResManager.loadResFormat(ResManager.loadKDString
                    ("尊敬的", "SrmSendEmailUtil_8", "scm-srm-common",new Object[0]),
                    "SrmSendEmailUtil_8", "scm-srm-common",new Object[0]))
                    .append(suppliername);
            //手机号
            String phone =  bill.getString("phone");
            message.append(" ，</p>");
            message.append("<p>");
            message.append("<font size=\"3\" color=\"blue\">");
            message.append("</font>");
            message.append(orgName);
            // The link is filled after the greeting paragraphs, but it must be complete before the
            // template at the link paragraph embeds it, and before setContentUrl uses it.
            StringBuilder url = new StringBuilder();
            message.append(ResManager.loadResFormat(ResManager.loadKDString
                    ("邀请贵司启动供应商资质认证，成为我司供应商。", "SrmSendEmailUtil_12", "scm-srm-common",new Object[0]),
                    "SrmSendEmailUtil_12", "scm-srm-common",new Object[0]));
            //系统域名地址
            String domainContextUrl = UrlService.getDomainContextUrl();
            message.append("</p>");
            String accountId = RequestContext.get().getAccountId();
            // buildUrl writes the base address and the first query parameters, so every parameter
            // appended below can start with "&".
            buildUrl(url,domainContextUrl,accountId);
            try {
                //拼装邮件链接
                Long supid = ids.get(suppliername);
                logger.info("发放rfi的supid"+supid);
                //id加密
                String encryptsupid=AESUtil.encryptToStringNew(supid.toString());
                // Encoding twice leaves the value still percent-encoded after one decoding pass;
                // for example a '+' becomes %2B on the first pass and %252B on the second.
                String ensupid = URLEncoder.encode(URLEncoder.encode(encryptsupid, "UTF-8"), "UTF-8");
                url.append("&id=").append(ensupid);
                //邮箱
                String encryptnumber= AESUtil.encryptToStringNew(email);
                String urlnumber = URLEncoder.encode(URLEncoder.encode(encryptnumber, "UTF-8"), "UTF-8");
                url.append("&number=").append(urlnumber);
                //邮箱有效期
                String encryptmailvalidity=AESUtil.encryptToStringNew(DateUtil.date2str(mailvalidity,"yyyy-MM-dd HH:mm:ss"));
                String urlmailvalidity = URLEncoder.encode(URLEncoder.encode(encryptmailvalidity, "UTF-8"), "UTF-8");
                url.append("&mailvalidity=").append(urlmailvalidity);
                // accountId is appended a second time here, after it was already added by
                // buildUrl. The link therefore holds the parameter twice.
                url.append("&accountId=").append(accountId);
            } catch (Exception e1) {
                // Any failure in encrypting or encoding, including a missing id, is logged with
                // its stack trace and rethrown as a business exception carrying the original
                // message.
                logger.info("发放rfi审核出现异常"+e1.getMessage(),e1);
                throw new KDBizException(ResManager.loadResFormat("邮件发送出现异常%1",
                        "SrmSendEmailUtil_20", "scm-srm-common",new Object[]{e1.getMessage()}));
            }
            // In the template, %2 to %5 wrap 【此处】 in an anchor whose href is the link; %8 is the
            // validity date; %1, %6, %7 and %9 insert paragraph breaks.
            message.append(ResManager.loadResFormat("%1请点击%2%3%4【此处】%5进入系统，" +
                            "并填写贵司详细信息。%6请妥善保存该邮件，进行系统登录，查看认证进度。" +
                            " 如您遇到登录问题，请联系我司采购管理员%7此邮件内链接有效期至%8，过期" +
                            "请联系采购方进行邮件重发。%9此邮件无需回复，感谢您的支持。",
                            "SrmSendEmailUtil_0", "scm-srm-common", new Object[]{"<p>",
                                    "<a href=\"", url, "\"><font size=\"4\" color=\"blue\">", "</font></a>", "</p><p>","</p><p>",DateUtil.date2strByLocalDateTime(mailvalidity,"yyyy-MM-dd"),"</p><p>"}));
            // Closes the last template paragraph and signs the mail with the organisation name in
            // red.
            message.append("</p><p><font size=\"4\" color=\"red\">");
            message.append(orgName).append("</font></p>");
            //邮件接受人
            List<String> emails = new ArrayList<>();
            emails.add(email);
            MessageInfo messageInfo = new MessageInfo();
            //标题
            messageInfo.setTitle(ResManager.loadResFormat(ResManager.loadKDString
                    ("供应商资质认证", "SrmSendEmailUtil_7", "scm-srm-common",new Object[0]),
                    "SrmSendEmailUtil_7", "scm-srm-common",new Object[0]));
            // Holds one key at a time: "email" for the mail, replaced by "phone" for the SMS.
            Map<String, Object> param = new HashMap<>(1);
            //关键字赋值
            param.put("email",emails);
            messageInfo.setParams(param);
            messageInfo.setEntityNumber("srm_supplierreg");
            //消息内容
            messageInfo.setContent(message.toString());
            // The channel's number is turned into a string because the notify type is passed as
            // text.
            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber()+"");
            //设置消息类型为消息
            messageInfo.setMessageType("message");
            //点击跳转url
            messageInfo.setContentUrl(url.toString());
            MessageCenterServiceHelper.sendMessage(messageInfo);
            // The SMS is sent only for a non-null, non-empty phone. It keeps the title, entity
            // number, message type and content URL set for the email. param is the same map handed
            // to setParams above, and it is cleared and refilled rather than set again.
            if (phone != null && !phone.isEmpty()) {
                //短信发送
                param.clear();
                List<String> phones = new ArrayList<>();
                phones.add(phone);
                param.put("phone",phones);
                // The SMS is plain text with no link: it greets the contact person rather than the
                // supplier and points them to the email address that received the invitation.
                StringBuilder smsMessage = new StringBuilder();
                smsMessage.append(ResManager.loadResFormat(ResManager.loadKDString
                        ("尊敬的 ", "SrmSendEmailUtil_14", "scm-srm-common",new Object[0]),
                        "SrmSendEmailUtil_8", "scm-srm-common",new Object[0]))
                        .append(linkman).append("，").append(orgName)
                        .append(ResManager.loadResFormat(ResManager.loadKDString
                                ("邀请贵司启动供应商资质认证，成为我司供应商。请转至您的邮箱 ", "SrmSendEmailUtil_9", "scm-srm-common",new Object[0]),
                                "SrmSendEmailUtil_9", "scm-srm-common",new Object[0]))
                        .append(email).append(ResManager.loadResFormat(ResManager.loadKDString
                                (" 登录，并填写贵司详细信息。",
                                        "SrmSendEmailUtil_15", "scm-srm-common",new Object[0]),
                                "SrmSendEmailUtil_10", "scm-srm-common",new Object[0]));
                //短信内容
                messageInfo.setContent(smsMessage.toString());
                messageInfo.setNotifyType(MessageChannels.SMS.getNumber()+"");
                // Sent after the email, because content, notify type and params of the shared
                // MessageInfo were overwritten just before.
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
        }
    }
    /**
     * Same flow as the map-based overload, but every record in the array gets the same id in its
     * link, and nothing is logged. A null id makes id.toString() throw inside the try, which ends
     * as a KDBizException.
     */
    public static void sendEmail(DynamicObject[] dataEntities, Object id) {
        for (DynamicObject bill : dataEntities) {
            //供应商名称
            String suppliername = bill.getString("suppliername");
            //联系人
            String linkman = bill.getString("linkman");
            //邮箱
            String email = bill.getString("email");
            //电话号
            String phone =  bill.getString("phone");
            //采购组织名称
            String orgName=bill.getDynamicObject("org").getString("name");
            //获取邮件有效期
            Date mailvalidity = bill.getDate("mailvalidity");
            StringBuilder message = new StringBuilder();
            // Here the opening paragraph tag comes from the resource text itself, so the greeting
            // and the markup stay in one localized string.
            message.append(ResManager.loadResFormat(ResManager.loadKDString
                    ("<p>尊敬的", "SrmSendEmailUtil_16", "scm-srm-common",new Object[0]),
                    "SrmSendEmailUtil_16", "scm-srm-common",new Object[0]))
                    .append(suppliername).append(" </p>");
            // The organisation name is shown in blue. The closing font tag and paragraph end come
            // from the localized text that follows it.
            message.append("<p><font size=\"3\" color=\"blue\">").append(orgName).append(ResManager.loadResFormat
                    (ResManager.loadKDString("</font>邀请贵司启动供应商资质认证，成为我司供应商。</p>","SrmSendEmailUtil_17",
                            "scm-srm-common",new Object[0]),"SrmSendEmailUtil_2","scm-srm-common",new Object[0]));
            StringBuilder url = new StringBuilder();
            String domainContextUrl = UrlService.getDomainContextUrl();
            String accountId = RequestContext.get().getAccountId();
            // Each record gets a fresh builder, so links never carry parameters from an earlier
            // record.
            buildUrl(url,domainContextUrl,accountId);
            try {
                //拼装邮件链接
                //id加密
                String encryptsupid=AESUtil.encryptToStringNew(id.toString());
                String ensupid = URLEncoder.encode(URLEncoder.encode(encryptsupid, "UTF-8"), "UTF-8");
                url.append("&id=").append(ensupid);
                //邮箱
                String encryptnumber= AESUtil.encryptToStringNew(email);
                String urlnumber = URLEncoder.encode(URLEncoder.encode(encryptnumber, "UTF-8"), "UTF-8");
                url.append("&number=").append(urlnumber);

                //邮箱有效期
                String encryptmailvalidity=AESUtil.encryptToStringNew(DateUtil.date2str(mailvalidity,"yyyy-MM-dd HH:mm:ss"));
                String urlmailvalidity = URLEncoder.encode(URLEncoder.encode(encryptmailvalidity, "UTF-8"), "UTF-8");
                url.append("&mailvalidity=").append(urlmailvalidity);
                url.append("&accountId=").append(accountId);
            } catch (Exception e1) {
                // Unlike the other overload, the failure is not logged before it is rethrown.
                throw new KDBizException(ResManager.loadResFormat("邮件发送出现异常%1",
                        "SrmSendEmailUtil_20", "scm-srm-common",new Object[]{e1.getMessage()}));
            }
            // Same template and placeholders as the map-based overload, so a change to the
            // resource affects both.
            message.append(ResManager.loadResFormat("%1请点击%2%3%4【此处】%5进入系统，" +
                            "并填写贵司详细信息。%6请妥善保存该邮件，进行系统登录，查看认证进度。" +
                            " 如您遇到登录问题，请联系我司采购管理员%7此邮件内链接有效期至%8，过期" +
                            "请联系采购方进行邮件重发。%9此邮件无需回复，感谢您的支持。",
                            "SrmSendEmailUtil_0", "scm-srm-common", new Object[]{"<p>",
                                    "<a href=\"", url, "\"><font size=\"4\" color=\"blue\">", "</font></a>", "</p><p>","</p><p>",DateUtil.date2strByLocalDateTime(mailvalidity,"yyyy-MM-dd"),"</p><p>"}));
            message.append("</p><p><font size=\"4\" color=\"red\">");
            message.append(orgName).append("</font></p>");
            //邮件接受人
            List<String> emails = new ArrayList<>();
            emails.add(email);
            MessageInfo messageInfo = new MessageInfo();
            //标题
            messageInfo.setTitle(ResManager.loadResFormat(ResManager.loadKDString
                    ("供应商资质认证", "SrmSendEmailUtil_7", "scm-srm-common",new Object[0]),
                    "SrmSendEmailUtil_7", "scm-srm-common",new Object[0]));
            // Capacity one, as this map holds only the "email" key, later the "phone" key.
            Map<String, Object> param = new HashMap<>(1);
            //关键字赋值
            param.put("email",emails);
            messageInfo.setParams(param);
            messageInfo.setEntityNumber("srm_supplierreg");
            //消息内容
            messageInfo.setContent(message.toString());
            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber()+"");
            //设置消息类型为消息
            messageInfo.setMessageType("message");
            //点击跳转url
            messageInfo.setContentUrl(url.toString());
            // Email goes first; the SMS below reuses and overwrites this MessageInfo.
            MessageCenterServiceHelper.sendMessage(messageInfo);
            // Same SMS rule as the other overload: only for a non-empty phone, reusing the title,
            // entity and link of the email message.
            if (phone != null && !phone.isEmpty()) {
                //短信发送
                param.clear();
                List<String> phones = new ArrayList<>();
                phones.add(phone);
                param.put("phone",phones);
                StringBuilder smsMessage = new StringBuilder();
                smsMessage.append(ResManager.loadResFormat(ResManager.loadKDString
                        ("尊敬的 ", "SrmSendEmailUtil_14", "scm-srm-common",new Object[0]),
                        "SrmSendEmailUtil_8", "scm-srm-common",new Object[0]))
                        .append(linkman).append("，").append(orgName)
                        .append(ResManager.loadResFormat(ResManager.loadKDString
                                ("邀请贵司启动供应商资质认证，成为我司供应商。请转至您的邮箱 ", "SrmSendEmailUtil_9", "scm-srm-common",new Object[0]),
                                "SrmSendEmailUtil_9", "scm-srm-common",new Object[0]))
                        .append(email).append(ResManager.loadResFormat(ResManager.loadKDString
                                (" 登录，并填写贵司详细信息。",
                                        "SrmSendEmailUtil_15", "scm-srm-common",new Object[0]),
                                "SrmSendEmailUtil_10", "scm-srm-common",new Object[0]));
                //短信内容
                messageInfo.setContent(smsMessage.toString());
                messageInfo.setNotifyType(MessageChannels.SMS.getNumber()+"");
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
        }
    }
    /**
     * Appends rather than replaces, so callers pass an empty builder. With language zh_CN the
     * result reads
     * domain/index.html?language=zh_CN&accountId=<account>&userId=guest&appNumber=adm&formId=adm_supplierreg&needReset=true.
     * The language comes from the sender's current request, so the supplier's page opens in the
     * sender's language.
     */
    private static void buildUrl(StringBuilder url,String domainContextUrl,String accountId){
        //语言编号加国家编号，如 zh_CN
        String lang = RequestContext.get().getLang().getLocale().toString();
        url.append(domainContextUrl).append("/index.html?")
                .append("language=").append(lang)
                .append("&accountId=").append(accountId)
                .append("&userId=guest&appNumber=adm&formId=adm_supplierreg&needReset=true");
    }
}
