package com.elrotec.sso.domain.entity;

import lombok.Data;

/**
 * 门户用户
 */
@Data
public class SsoSysUser {

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 所属部门
     */
    private SsoSysDept dept;

    /**
     * 最后登录IP
     */
    private String loginIp;
}
