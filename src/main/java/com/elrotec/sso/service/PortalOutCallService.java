package com.elrotec.sso.service;

import com.elrotec.sso.domain.enums.OutCallBizTypeEnum;

import java.util.Map;

/**
 * Implementations report success only when the portal replies with code 200.
 */
public interface PortalOutCallService {

    /**
     * 发起回查
     *
     * @param businessType 业务大类
     * @param businessUid 业务id
     * @param extra 其他参数
     * @return true - 成功, false - 失败
     */
    boolean call(OutCallBizTypeEnum businessType, String businessUid, Map<String, ?> extra);
}
