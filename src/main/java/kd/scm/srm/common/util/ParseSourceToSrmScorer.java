/*
 * Resolves scorer recipients for evaluation events from bos_user references, with no organization
 * object. Single-bill parsing passes the user field name to getResultByMap. Batch parsing splits
 * the configured field path on dots, so entry.scorer becomes [entry, scorer], and hands it to
 * parseUserIdsByEntityPerson.
 */
package kd.scm.srm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.IParseEvtSource;

public class ParseSourceToSrmScorer implements IParseEvtSource {

   private static final Log log = LogFactory.getLog(ParseSourceToSrmScorer.class);

   /**
    * 设置主数据对象编码
    */
   @Override
   public String setBasedataName() {
      return "bos_user";
   }

   /**
    * 设置主数据内对象编码
    */
   @Override
   public String setOrgDataName() {
      return null;
   }

   @Override
   public Set<Long> parseSourceToOthers(String billKey, String source) {
      log.info("billKey={},source={}", billKey, source);
      String bosUser = parseFieldNameByBillKey(source, billKey, setBasedataName());
      return getResultByMap(billKey, source, bosUser, null);
   }

   /**
    * 此方法针对子工作流中的多人执行
    */
   @Override
   public Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField) {
      String[] userKeys = field.split("\\.");
      return parseUserIdsByEntityPerson(source, userKeys);
   }
}
