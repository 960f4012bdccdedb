package kd.scm.common.isc.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import outside.erp.ExternalErp;
import outside.erp.PurCatalogErp;

/**
 * 集成服务调用：经默认连接调用采购目录ERP的接口，调用外部ERP的 facade 方法
 */
public class ApiOperateUtil {

    private ApiOperateUtil() {
    }

    /**
     * 调用采购目录ERP的接口（doEffectPurCatalog、doDisEffectPurCatalog）
     *
     * @param req     请求参数
     * @param target  连接，null 表示默认连接
     * @param apiName 接口编码
     * @return 接口返回的 JSON 文本
     * @throws Exception 接口不存在或调用失败
     */
    public static String doExec(Map<String, Object> req, String target, String apiName) throws Exception {
        // The request map is turned into JSON text with fastjson; failures from the ERP call pass
        // up unchanged.
        return PurCatalogErp.invoke(apiName, JSON.toJSONString(req));
    }

    /**
     * 调用外部ERP的 facade 方法
     *
     * @param param     参数
     * @param facadeUrl facade 地址，如 facade://...SrmSupplierFacade
     * @param method    方法名
     * @param paramName 参数名
     * @return 返回的 JSON 文本 {code, msg}
     */
    public static String doExecEx(Map<String, Object> param, String facadeUrl, String method, String paramName) {
        // Returns the raw reply text; the caller parses code and msg. No checked exception is
        // declared here.
        return ExternalErp.invokeFacade(facadeUrl, method, paramName, JSON.toJSONString(param));
    }
}
