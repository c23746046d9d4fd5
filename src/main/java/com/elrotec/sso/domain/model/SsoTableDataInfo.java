package com.elrotec.sso.domain.model;

import java.util.List;

import lombok.Data;

/**
 * 门户分页数据
 */
@Data
public class SsoTableDataInfo<T> {

    /**
     * 总记录数
     */
    private long total;

    /**
     * 列表数据
     */
    private List<T> rows;
}
