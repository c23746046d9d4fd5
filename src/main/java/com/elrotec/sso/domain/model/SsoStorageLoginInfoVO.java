package com.elrotec.sso.domain.model;

import lombok.Data;

/**
 * 门户文件上传所需信息
 */
@Data
public class SsoStorageLoginInfoVO {

    /**
     * 上传 token
     */
    private String token;

    /**
     * 上传地址
     */
    private String uploadUrl;
}
