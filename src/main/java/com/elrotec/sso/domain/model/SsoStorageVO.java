package com.elrotec.sso.domain.model;

import lombok.Data;

/**
 * 门户存储的文件信息
 */
@Data
public class SsoStorageVO {

    /**
     * 文件ID
     */
    private Long fileId;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 文件名
     */
    private String fileName;
}
