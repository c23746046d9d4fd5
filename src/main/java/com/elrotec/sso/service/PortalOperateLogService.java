/*
 * Defines recording of one operation log; @Validated with @Valid lets Spring method validation
 * check the OperateLog argument.
 */
package com.elrotec.sso.service;

import com.elrotec.sso.domain.model.OperateLog;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

@Validated
public interface PortalOperateLogService {

    /**
     * 添加日志
     *
     * @param operateLog 日志记录
     */
    void addLog(@Valid OperateLog operateLog);
}
