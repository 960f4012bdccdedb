/*
 * SendMsgToNobody sender that registers ParseSourceToSrmSup as its only parser, so recipients are
 * resolved through srm_supplier business partners and bill permissions.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.util.IParseEvtSource;
import kd.scm.common.util.SendMsgToNobody;

/**
 * 发给供应商系统
 */
public class SendMsgToSrmSupAdmin extends SendMsgToNobody {

    public SendMsgToSrmSupAdmin() {
        List<IParseEvtSource> iParseEvtSources = new ArrayList<>();
        iParseEvtSources.add(new ParseSourceToSrmSup());
        super.setiParseEvtSources(iParseEvtSources);
    }

}
