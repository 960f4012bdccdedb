/*
 * Lists score-entry states: UNKNOW "", HAVASCORED "1" and UNSCORED "2". Each constant's name is
 * loaded once when the enum initializes, while getName resolves text again through getEnumName.
 */
package kd.scm.srm.common.enums;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public enum SrmScoreResultEnum {
    UNKNOW(getUnknowName(), ""),
    HAVASCORED(getHavascoredName(), "1"),
    UNSCORED(getUnscoredName(), "2");

    private String name;
    private String value;
    private String localeid;

    SrmScoreResultEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private static String getUnknowName() {
        return ResManager.loadKDString("未知", "SrmScoreResultEnum_0", "scm-srm-common");
    }

    private static String getHavascoredName() {
        return ResManager.loadKDString("已评分", "SrmScoreResultEnum_1", "scm-srm-common");
    }

    private static String getUnscoredName() {
        return ResManager.loadKDString("未评分", "SrmScoreResultEnum_2", "scm-srm-common");
    }

    private static String getEnumName(String value) {
        String name = "";
        switch (value) {
            case "":
                name = getUnknowName();
                break;
            case "1":
                name = getHavascoredName();
                break;
            case "2":
                name = getUnscoredName();
                break;
            default:
                name = getUnknowName();
        }
        return name;
    }

    SrmScoreResultEnum(String name, String value, String localeid) {
        this.name = name;
        this.value = value;
        this.localeid = localeid;
    }

    public String getName() {
        // localeid is set only by the three-argument constructor, which no constant here uses, so
        // it stays null. Because equals returns false for null, getName always takes the
        // getEnumName path.
        if (RequestContext.get().getLang().name().equals(localeid)) {
            return name;
        }
        return getEnumName(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the code rather than the label, so string concatenation with HAVASCORED gives
        // "1".
        return value;
    }

    /**
     * Matches the value against each constant's code, and any unmatched string returns UNKNOW. The
     * empty string also returns UNKNOW, since that is its code. A null val throws
     * NullPointerException at equals.
     */
    public static SrmScoreResultEnum fromVal(String val) {
        for (SrmScoreResultEnum status : SrmScoreResultEnum.values()) {
            if (val.equals(status.getValue())) {
                return status;
            }
        }
        return UNKNOW;
    }
}
