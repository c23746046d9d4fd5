/*
 * Serializable record of one operation log entry, with Lombok-generated accessors, builder and
 * both constructors. Bean validation requires a non-blank title and request parameters and a
 * non-null success flag, while the detail content may be left empty.
 */
package com.elrotec.sso.domain.model;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperateLog implements Serializable {

    /**
     * 操作日志标题，需要操作人自己写，比如现在有个任务叫造数，如果没有自己写日志标题，造数的任务查看不知道做的是什么东西
     * 应该这样写： [造数]
     * 以后有更详细的日志内容，请写到 content 里
     */
    @NotBlank(message = "日志标题不能为空，尽量简洁点")
    private String title;

    /**
     * 请求参数
     */
    @NotBlank(message = "请求参数不能为空")
    private String operParam;

    /**
     * eg： 其他日志详情
     */
    private String content;

    /**
     * 是否是成功的日志
     */
    @NotNull(message = "是否是成功类型的日志不能为空")
    private Boolean successLog;

}
