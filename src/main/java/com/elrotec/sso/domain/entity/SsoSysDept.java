package com.elrotec.sso.domain.entity;

import lombok.Data;

/**
 * 门户部门
 */
@Data
public class SsoSysDept {

    /**
     * 部门名称
     */
    private String deptName;
}
