/*
 * Two callback business types: a test callback and data migration.
 */
package com.elrotec.sso.domain.enums;

public enum OutCallBizTypeEnum {
    test,  // 测试的回调

    data_transfer,  // 数单迁移

}
