/*
 * SendMsgToNobody sender that registers ParseSourceToSrmRegSup as its only parser, so recipients
 * are platform users matched by the phone value in each event element.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.util.IParseEvtSource;
import kd.scm.common.util.SendMsgToNobody;

/**
 * 发给供应商注册门户
 */
public class SendMsgToSrmReg extends SendMsgToNobody {

    public SendMsgToSrmReg() {
        List<IParseEvtSource> iParseEvtSources = new ArrayList<>();
        iParseEvtSources.add(new ParseSourceToSrmRegSup());
        super.setiParseEvtSources(iParseEvtSources);
    }

}
