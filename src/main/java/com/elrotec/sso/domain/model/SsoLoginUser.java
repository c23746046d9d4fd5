package com.elrotec.sso.domain.model;

import com.elrotec.sso.domain.entity.SsoSysUser;

import lombok.Data;

/**
 * 门户登录用户
 */
@Data
public class SsoLoginUser {

    /**
     * 用户 token
     */
    private String token;

    /**
     * 用户
     */
    private SsoSysUser user;
}
