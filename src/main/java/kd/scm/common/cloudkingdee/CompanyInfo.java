/*
 * Serializable holder for a company's registration details: social credit code, legal
 * representative, registered address and founding date. Plain getters and setters read and write
 * them with no validation or defaults.
 */
package kd.scm.common.cloudkingdee;

import java.io.Serializable;
import java.util.Date;

/**
 * 企业工商信息
 */
public class CompanyInfo implements Serializable {

    /**
     * Fixed serialization version, so serialized instances stay readable while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 统一社会信用代码
     */
    private String socialCreditCode;

    /**
     * 法定代表人
     */
    private String legalPerson;

    /**
     * 注册地址
     */
    private String address;

    /**
     * 成立日期
     */
    private Date establisDate;

    public String getSocialCreditCode() {
        return socialCreditCode;
    }

    public void setSocialCreditCode(String socialCreditCode) {
        this.socialCreditCode = socialCreditCode;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(String legalPerson) {
        this.legalPerson = legalPerson;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getEstablisDate() {
        return establisDate;
    }

    /**
     * Stores the caller's Date reference as given, so later changes to that mutable object also
     * show here.
     */
    public void setEstablisDate(Date establisDate) {
        this.establisDate = establisDate;
    }
}
