// Stand-in for the host platform: the phone-number check of user accounts.
package kd.bos.permission.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class PhoneValidator {

    private final String phone;
    private final boolean mobile;

    /** mobile: the number must be a mobile number; otherwise digits with an optional leading "+" and "-". */
    public PhoneValidator(String phone, boolean mobile) {
        this.phone = phone;
        this.mobile = mobile;
    }

    public void check() {
        boolean valid = mobile ? StringUtils.isPhoneNumberValid(phone)
                : phone != null && phone.trim().matches("\\+?[0-9][0-9-]{4,19}");
        if (!valid) {
            throw new KDBizException(ResManager.loadKDString("手机号码“%1”格式不正确。", "PhoneValidator_0", "bos-permission", phone));
        }
    }
}
