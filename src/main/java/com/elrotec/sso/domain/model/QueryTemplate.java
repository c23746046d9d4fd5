package com.elrotec.sso.domain.model;

import lombok.Data;

/**
 * 门户列表查询参数
 */
@Data
public class QueryTemplate {

    /**
     * 用户 token
     */
    private String token;

    /**
     * 过滤条件, JSON 格式
     */
    private String filter;
}
