package com.elrotec.sso.domain.entity;

import java.util.Date;

import lombok.Data;

/**
 * 门户操作日志
 */
@Data
public class SsoSysOperLog {

    /**
     * 操作模块
     */
    private String title;

    /**
     * 请求参数
     */
    private String operParam;

    /**
     * 返回参数
     */
    private String jsonResult;

    /**
     * 操作状态（0正常 1异常）
     */
    private Integer status;

    /**
     * 错误消息
     */
    private String errorMsg;

    /**
     * 业务类型
     */
    private Integer businessType;

    /**
     * 操作类别
     */
    private Integer operatorType;

    /**
     * 操作人员
     */
    private String operName;

    /**
     * 部门名称
     */
    private String deptName;

    /**
     * 操作地址
     */
    private String operIp;

    /**
     * 操作时间
     */
    private Date operTime;

    /**
     * 请求方法
     */
    private String method;
}
