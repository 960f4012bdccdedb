/*
 * Template for a remote call: invoke runs bulidReq, sends its result through dealInvoke, then
 * gives dealRsp the response and the built request.
 */
package kd.scm.srm.common.service;

/**
 * 供应商分类添加调用采购目录定义
 **/

public interface SrmInvokeServive<Q, R, P> {

    /**
     * 构造请求参数
     */
    Q bulidReq(Q req);

    /**
     * 执行请求
     */
    R dealInvoke(Q req);


    /**
     * 处理响应数据
     */
    P dealRsp(R rsp, Q req);

    /**
     * 调用采购目录接口
     */
    default P invoke(Q input) {
        Q req = bulidReq(input);

        R rsp = dealInvoke(req);

        return dealRsp(rsp, req);
    }

}
