/*
 * Handles a business event for a supplier registration record and notifies the registrant by SMS
 * or email when the registration is rejected or returned. handleEvent gets the recipient from the
 * event's JSON parameter array through getmatchFieldValue, then picks the message text by
 * operation key. Only the return case adds the portal link read by getSrmMainPage. regFailSendMsg
 * picks the channel: a value that passes either phone check goes by SMS, otherwise a valid email
 * address gets an email, and anything else is dropped without notice.
 */
package kd.scm.srm.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MessageUtil;

/**
 * 
 * 业务流水事件服务插件， 用来发送注册结果
 *
 */
public class SrmSupplierRegEventService implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(SrmSupplierRegEventService.class);

    @Override
    public Object handleEvent(KDBizEvent event) {
        EntityEvent e = (EntityEvent) event;
        String opKey = e.getOperation();

        String source = e.getSource();
        // The first parameter whose key is lowercase letters around "phone", such as "userphone",
        // supplies the recipient; it may hold a phone number or an email address.
        Object phone = getmatchFieldValue(source, "phone");
        String entityNumber = e.getEntityNumber();

        // A missing or blank recipient ends handling early, since neither channel could be used;
        // the event id is still returned.
        if (null == phone || "".equals(phone.toString().trim())) {
            log.info("事件订阅没有设定参数phone,event={}" + JSONObject.toJSONString(event));
            return event.getEventId();
        }

        String title = ResManager.loadKDString("【注册结果通知】", "SrmSupplierRegEventService_4", "scm-srm-common", new Object[0]);
        // Looked up whenever a recipient exists, though only the return branch passes it on; it is
        // null when no portal link is configured.
        String url = getSrmMainPage();
        // 驳回
        if ("reject".equals(opKey)) {
            String content =
                ResManager.loadKDString("您提交的注册资料未审批通过，感谢参与。", "SrmSupplierRegEventService_5", "scm-srm-common", new Object[0]);
            // No link is passed here, so the rejection message carries only the text.
            regFailSendMsg(entityNumber, phone, title, content, null);
        }
        // 退回
        if ("unsubmit".equals(opKey)) {
            String content =
                ResManager.loadKDString("您提交的供应商注册资料已被退回，请查看审批意见并修改资料，修改路径：PC端打开链接，点击右上角“注册进度查询”，使用注册的手机号或邮箱登录，修改资料后提交。",
                    "SrmSupplierRegEventService_3", "scm-srm-common", new Object[0]);
            regFailSendMsg(entityNumber, phone, title, content, url);
        }

        return event.getEventId();
    }

    /**
     * The same string is tried as a phone number first and then as an email address, so a value
     * valid as both goes only by SMS; the title is used only for email.
     */
    public void regFailSendMsg(String entityNumber, Object phone, String title, String content, String url) {
        String recPhone = phone.toString();
        boolean phoneNumberValid = StringUtils.isPhoneNumberValid(recPhone);
        // 发送短信
        if (phoneNumberValid || isPhone(recPhone)) {
            List<String> recPhones = new ArrayList<>(1);
            recPhones.add(recPhone);
            MessageUtil.sendSmsNoConfig(entityNumber, recPhones, content, url);
            return;
        }
        // 发送邮件
        boolean emailValid = StringUtils.isEmail(recPhone);
        if (emailValid) {
            List<String> recEmails = new ArrayList<>(1);
            recEmails.add(recPhone);
            MessageUtil.sendEmailNoConfig(entityNumber, recEmails, content, title, url);
            return;
        }
    }

    /**
     * Second phone check for numbers StringUtils rejects: PhoneValidator.check signals failure by
     * throwing KDBizException, which is logged and turned into false.
     */
    private boolean isPhone(String phone) {
        try {
            PhoneValidator phoneValidator = new PhoneValidator(phone, true);
            phoneValidator.check();
        } catch (KDBizException e) {
            log.error("手机号校验失败：" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 读取srm门户跳转链接
     * 
     * @return 跳转链接，未配置时为null
     */
    private String getSrmMainPage() {
        // Reads the pbd_settingurl record numbered srmmainpage, ordered by id, and returns the url
        // of the first row; try-with-resources closes the DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_settingurl", "id,number,url",
            new QFilter[] {new QFilter("number", "=", "srmmainpage")}, "id")) {
            if (dataSet.isEmpty()) {
                return null;
            }
            Row row = dataSet.next();
            return row.getString("url");
        }
    }

    /**
     * 返回第一个键名匹配match的参数值
     * 
     * @param source 事件参数JSON数组
     * @param match 键名中包含的字符串
     * @return 参数值，未找到时为null
     */
    public Object getmatchFieldValue(String source, String match) {
        JSONArray array = JSONArray.parseArray(source);
        // match goes into the pattern unescaped and matches() must cover the whole key, so "phone"
        // accepts "phone" or "mobilephone" but not "phoneNo" or "phone_1".
        Pattern p = Pattern.compile("[a-z]*" + match + "[a-z]*");
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            for (Map.Entry<String, Object> paramsKey : jsonObject.entrySet()) {
                if (p.matcher(paramsKey.getKey()).matches()) {
                    return paramsKey.getValue();
                }
            }
        }
        return null;
    }

}
