package com.elrotec.sso.domain;

import com.elrotec.sso.utils.StringUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * 操作消息提醒
 *
 */
public class SsoAjaxResult extends HashMap<String, Object> {

    /**
     * Instances are plain maps with code, msg and optional data keys, serialized directly as the
     * response body.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 状态码
     */
    public static final String CODE_TAG = "code";

    /**
     * 返回内容
     */
    public static final String MSG_TAG = "msg";

    /**
     * 数据对象
     */
    public static final String DATA_TAG = "data";

    /**
     * 初始化一个新创建的 AjaxResult 对象，使其表示一个空消息。
     */
    public SsoAjaxResult() {
    }

    /**
     * 初始化一个新创建的 AjaxResult 对象
     *
     * @param code 状态码
     * @param msg  返回内容
     */
    public SsoAjaxResult(int code, String msg) {
        super.put(CODE_TAG, code);
        super.put(MSG_TAG, msg);
    }

    /**
     * @param status HTTP 状态
     */
    public SsoAjaxResult(HttpStatus status) {
        this(status, null, null);
    }

    /**
     * @param status HTTP 状态
     * @param msg    返回内容
     * @param data   数据对象
     */
    public SsoAjaxResult(HttpStatus status, String msg, Object data) {
        this(status.value(), msg, data);
    }

    /**
     * 初始化一个新创建的 AjaxResult 对象
     *
     * @param code 状态码
     * @param msg  返回内容
     * @param data 数据对象
     */
    public SsoAjaxResult(int code, String msg, Object data) {
        // Data is put only when non-null, so a result built with null data has no "data" key at
        // all, while msg is always present even if null.
        super.put(CODE_TAG, code);
        super.put(MSG_TAG, msg);
        if (StringUtils.isNotNull(data)) {
            super.put(DATA_TAG, data);
        }
    }

    /**
     * 返回成功消息
     * <p>
     * 200代表请求成功
     *
     * @return 成功消息
     */
    public static SsoAjaxResult success() {
        return SsoAjaxResult.success("操作成功");
    }

    /**
     * 返回成功数据
     * <p>
     * 200代表请求成功
     *
     * @return 成功消息
     */
    public static SsoAjaxResult success(Object data) {
        return SsoAjaxResult.success("操作成功", data);
    }

    /**
     * 返回成功消息
     * <p>
     * 200代表请求成功
     *
     * @param msg 返回内容
     * @return 成功消息
     */
    public static SsoAjaxResult success(String msg) {
        return SsoAjaxResult.success(msg, null);
    }

    /**
     * 返回成功消息
     * <p>
     * 200代表请求成功
     *
     * @param msg  返回内容
     * @param data 数据对象
     * @return 成功消息
     */
    public static SsoAjaxResult success(String msg, Object data) {
        return new SsoAjaxResult(HttpStatus.OK.value(), msg, data);
    }

    /**
     * 返回警告消息
     * <p>
     * 601代表请求成功，但业务异常
     *
     * @param msg 返回内容
     * @return 警告消息
     */
    public static SsoAjaxResult warn(String msg) {
        return SsoAjaxResult.warn(msg, null);
    }

    /**
     * 返回警告消息
     * <p>
     * 601代表请求成功，但业务异常
     *
     * @param msg  返回内容
     * @param data 数据对象
     * @return 警告消息
     */
    public static SsoAjaxResult warn(String msg, Object data) {
        // 601 is a custom business-warning code outside the HTTP range; isWarn compares against
        // the same literal, so both must change together.
        return new SsoAjaxResult(601, msg, data);
    }

    /**
     * 返回错误消息
     * <p>
     * 500代表请求 失败;该状态码是一个通用的错误响应
     *
     * @return 错误消息
     */
    public static SsoAjaxResult error() {
        return SsoAjaxResult.error("操作失败");
    }

    /**
     * 返回错误消息
     * <p>
     * 500代表请求 失败;该状态码是一个通用的错误响应
     *
     * @param msg 返回内容
     * @return 错误消息
     */
    public static SsoAjaxResult error(String msg) {
        return SsoAjaxResult.error(msg, null);
    }

    /**
     * 返回错误消息
     * <p>
     * 500代表请求 失败;该状态码是一个通用的错误响应
     *
     * @param msg  返回内容
     * @param data 数据对象
     * @return 错误消息
     */
    public static SsoAjaxResult error(String msg, Object data) {
        return new SsoAjaxResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg, data);
    }

    /**
     * 返回错误消息
     *
     * @param code 状态码
     * @param msg  返回内容
     * @return 错误消息
     */
    public static SsoAjaxResult error(int code, String msg) {
        return new SsoAjaxResult(code, msg, null);
    }

    public boolean isSuccess() {
        // The code is stored as a boxed Integer; Objects.equals needs the same type, so a code put
        // as Long or String (for example after deserialization) never counts as success.
        return Objects.equals(HttpStatus.OK.value(), get(CODE_TAG));
    }

    public boolean isWarn() {
        return Objects.equals(601, get(CODE_TAG));
    }

    public boolean isError() {
        // Only exactly 500 counts as error; results built with error(code, msg) and another code
        // are neither success, warn nor error.
        return Objects.equals(HttpStatus.INTERNAL_SERVER_ERROR.value(), get(CODE_TAG));
    }

    /**
     * 消息处理
     *
     * @param successHandler 拿到数据后的处理函数
     * @param failHandler    否则的情况拿到数据后的处理函数
     * @return 处理结果，失败且没有 failHandler 时为 null
     */
    public <R> R handlerData(Function<Object, R> successHandler, @Nullable Function<Object, R> failHandler) {
        // On success the handler receives only the data value, which may be null when absent; on
        // failure the fail handler receives the whole result map.
        if (this.isSuccess()) {
            return successHandler.apply(this.get(DATA_TAG));
        }

        if (Objects.nonNull(failHandler)) {
            return failHandler.apply(this);
        }

        // Null here means "not successful and no fail handler", indistinguishable from a handler
        // that itself returned null.
        return null;
    }

    /**
     * 消息处理，只处理成功的情况
     *
     * @param successHandler 拿到数据后的处理函数
     * @return 处理结果，失败时为 null
     */
    public <R> R handlerDataSuccess(Function<Object, R> successHandler) {
        return handlerData(successHandler, null);
    }

    /**
     * 方便链式调用
     *
     * @param key   键
     * @param value 值
     * @return 数据对象
     */
    @Override
    public SsoAjaxResult put(String key, Object value) {
        // Overridden to return this for chaining; it bypasses the null check in the constructor,
        // so put(DATA_TAG, null) stores a null entry.
        super.put(key, value);
        return this;
    }
}
