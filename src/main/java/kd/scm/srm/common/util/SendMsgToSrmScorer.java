/*
 * SendMsgToNobody sender that registers ParseSourceToSrmScorer as its only parser, so recipients
 * come from the bos_user references named in the event source.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.util.IParseEvtSource;
import kd.scm.common.util.SendMsgToNobody;

/**
 * 发给评分人
 */
public class SendMsgToSrmScorer extends SendMsgToNobody {

    public SendMsgToSrmScorer() {
        List<IParseEvtSource> iParseEvtSources = new ArrayList<>();
        iParseEvtSources.add(new ParseSourceToSrmScorer());
        super.setiParseEvtSources(iParseEvtSources);
    }

}
