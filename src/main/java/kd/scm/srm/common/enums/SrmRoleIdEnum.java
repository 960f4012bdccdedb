/*
 * Maps each preset supplier role to a fixed role id and role number. The package-private fields
 * are set only by the constructor and read through the two getters.
 */
package kd.scm.srm.common.enums;

/**
 * srm预置角色
 */
public enum SrmRoleIdEnum {
    /*供应商用户*/
    SUPPLIERUSER("0KF19V=6MYXS", "supplieruser"),
    /*供应商高级用户*/
    SUPPLIERADMIN("0KF7KTPK48NB", "supplieradmin"),
    /*供应商管理用户*/
    SUPPLIERADMIN01("1PI8PIG1LC=J", "supplieradmin01"),
    /*供应商潜在用户*/
    SUPPLIERPOTENTIAL("0STD643M4QUO", "supplierpotential");
    String roleId;
    String roleNumber;

    SrmRoleIdEnum(String roleId, String roleNumber) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }
}
