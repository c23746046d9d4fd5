package com.elrotec.sso.domain.model;

import com.elrotec.sso.domain.entity.SsoSysUser;

import lombok.Data;

/**
 * 门户 token 对应的用户信息
 */
@Data
public class SsoUserInfo {

    /**
     * 用户
     */
    private SsoSysUser user;
}
