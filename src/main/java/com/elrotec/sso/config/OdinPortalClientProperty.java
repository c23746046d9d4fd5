/*
 * Binds the settings under the odin.portal.client prefix: the portal base URL, a token-check
 * switch that defaults to on, and comma-separated path patterns to check (default all paths) and
 * to exclude.
 */
package com.elrotec.sso.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * odin portal client的配置信息
 */
@Data
@Component
@ConfigurationProperties(OdinPortalClientProperty.ODIN_PORTAL_CLIENT)
public class OdinPortalClientProperty {
    public static final String ODIN_PORTAL_CLIENT = "odin.portal.client";

    /**
     * 请求地址
     */
    private String baseUrl;

    /**
     * 是否开token管理
     */
    private boolean openTokenCheck = true;

    /**
     * token 校验地址，支持逗号分隔  xx/** , xx2/**
     */
    private String urlPattern = "/**";

    /**
     * 排除地址, 多个逗号分隔  xx?xx/** , xx2/**
     */
    private String urlExcludePattern;

}
