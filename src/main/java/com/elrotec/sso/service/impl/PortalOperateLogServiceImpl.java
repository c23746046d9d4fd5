/*
 * Records an operation log in the portal for the user behind the current request token. addLog
 * resolves that user through PortalSSOService and copies the OperateLog into an SsoSysOperLog. It
 * then fills in status, operator, department, time and calling method, and posts the entry with
 * the same token in the Authorization header. Posting failures are only logged, so logging never
 * breaks the caller.
 */
package com.elrotec.sso.service.impl;

import com.alibaba.fastjson2.JSON;
import com.elrotec.sso.config.OdinPortalClientProperty;
import com.elrotec.sso.domain.SsoAjaxResult;
import com.elrotec.sso.domain.entity.SsoSysDept;
import com.elrotec.sso.domain.entity.SsoSysOperLog;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.domain.model.OperateLog;
import com.elrotec.sso.holder.OdinTokenHolder;
import com.elrotec.sso.service.PortalOperateLogService;
import com.elrotec.sso.service.PortalSSOService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
class PortalOperateLogServiceImpl implements PortalOperateLogService {

    private static final Logger log = LoggerFactory.getLogger(PortalOperateLogServiceImpl.class);

    private OdinPortalClientProperty clientProperty;

    private PortalSSOService portalSSOService;

    private RestTemplate restTemplate;


    private String getLogUrl(String api) {
        return clientProperty.getBaseUrl() + api;
    }


    @Override
    public void addLog(@Valid OperateLog operateLog) {
        Optional<SsoSysUser> userInfo = portalSSOService.getUserInfo();
        // Without a resolvable user, for example no token or a rejected one, the log is dropped
        // silently.
        if (!userInfo.isPresent()) {
            return;
        }

        SsoSysUser ssoSysUser = userInfo.get();
        String url = getLogUrl("/monitor/operlog/add");
        SsoSysOperLog sysLog = new SsoSysOperLog();
        // Same-named properties are copied first; the setters below then overwrite or fill the
        // rest.
        BeanUtils.copyProperties(operateLog, sysLog);

        // A null successLog counts as failure, so content goes to errorMsg with status 1; success
        // wraps content as {"data": content} with status 0.
        if (Boolean.TRUE.equals(operateLog.getSuccessLog())) {
            Map<String, String> map = new HashMap<>();
            map.put("data", operateLog.getContent());
            sysLog.setJsonResult(JSON.toJSONString(map));
            sysLog.setStatus(0);
        } else {
            sysLog.setErrorMsg(operateLog.getContent());
            sysLog.setStatus(1);
        }

        sysLog.setBusinessType(0);
        sysLog.setOperatorType(0);
        sysLog.setOperName(ssoSysUser.getUserName());
        // A user without a department yields the name of an empty SsoSysDept.
        sysLog.setDeptName(Optional.ofNullable(ssoSysUser.getDept()).orElse(new SsoSysDept()).getDeptName());
        sysLog.setOperIp(ssoSysUser.getLoginIp());
        sysLog.setOperTime(new Date());
        StackTraceElement traceElement = getInvokeMethod();
        sysLog.setMethod(traceElement.getClassName() + "." + traceElement.getMethodName() + "()");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", OdinTokenHolder.getToken());
        HttpEntity<SsoSysOperLog> request = new HttpEntity<>(sysLog, headers);

        try {
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, request, SsoAjaxResult.class);
            // A null response is not logged; a missing code defaults to 0 and is logged as a
            // failure.
            if (ajaxResult != null && !"200".equalsIgnoreCase(ajaxResult
                    .getOrDefault("code", "0").toString())) {
                log.error("保存日志失败,{}", JSON.toJSONString(ajaxResult));
            }
        } catch (Exception e) {
            // Any exception from the post is swallowed after logging.
            log.error("保存日志失败，跳过{}", e.getMessage());
        }
    }

    /**
     * Filters the current stack to frames of classes under com.elrotec with a line number above 1,
     * which drops native and unknown-line frames. Index 0 is this method and index 1 is addLog, so
     * index 2 is the nearest such frame above addLog; with fewer frames, the last and outermost
     * one is used.
     */
    private StackTraceElement getInvokeMethod() {
        //取得堆栈信息
        List<StackTraceElement> traces = Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(e -> e.getClassName().contains("com.elrotec"))
                .filter(e -> e.getLineNumber() > 1)
                .collect(Collectors.toList());

        if (traces.size() > 2) {
            return traces.get(2);
        }

        return traces.get(traces.size() - 1);
    }

    public PortalOperateLogServiceImpl(OdinPortalClientProperty clientProperty,
                                       PortalSSOService portalSSOService,
                                       RestTemplate restTemplate) {
        this.clientProperty = clientProperty;
        this.portalSSOService = portalSSOService;
        this.restTemplate = restTemplate;
    }
}
