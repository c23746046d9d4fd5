/*
 * Asks the portal to run a callback for a business record. call posts the type, id and extra map
 * to /outCall/call with a random nonce and a SHA-1 signature, and reports whether the portal
 * answered with code 200.
 */
package com.elrotec.sso.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.elrotec.sso.config.OdinPortalClientProperty;
import com.elrotec.sso.domain.SsoAjaxResult;
import com.elrotec.sso.domain.enums.OutCallBizTypeEnum;
import com.elrotec.sso.service.PortalOutCallService;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
class PortalOutCallServiceImpl implements PortalOutCallService {

    private static final Logger log = LoggerFactory.getLogger(PortalOutCallServiceImpl.class);

    private RestTemplate restTemplate;

    private OdinPortalClientProperty clientProperty;


    private String getOutCallUrl(String api) {
        return clientProperty.getBaseUrl() + api;
    }

    @Override
    public boolean call(OutCallBizTypeEnum businessType, String businessUid, Map<String, ?> extra) {
        String url = "/outCall/call";
        JSONObject param = new JSONObject();
        param.put("businessType", businessType);
        param.put("businessUid", businessUid);
        param.put("extra", extra);
        String nonce = RandomStringUtils.randomAlphanumeric(16);
        // The signature input is businessType's string form, businessUid and the nonce joined with
        // no separator, so a null businessUid adds the text null; sha1Hex returns 40 hex
        // characters.
        String beforeSignData = businessType + businessUid + nonce;
        String sign = DigestUtils.sha1Hex(beforeSignData);
        param.put("nonce", nonce);
        param.put("sign", sign);

        HttpEntity<JSONObject> request = new HttpEntity<>(param);
        // Unlike the other portal calls, exceptions from this post are not caught here and reach
        // the caller.
        SsoAjaxResult ajaxResult = restTemplate.postForObject(getOutCallUrl(url), request, SsoAjaxResult.class);

        // A null response, a missing code (defaulting to 0) or any code other than 200 gives
        // false.
        boolean success = ajaxResult != null && "200".equalsIgnoreCase(ajaxResult
                .getOrDefault("code", "0").toString());
        if (!success) {
            log.error("保存日志失败,{}", JSON.toJSONString(ajaxResult));
        }
        return success;
    }

    public PortalOutCallServiceImpl(RestTemplate restTemplate, OdinPortalClientProperty clientProperty) {
        this.restTemplate = restTemplate;
        this.clientProperty = clientProperty;
    }
}
