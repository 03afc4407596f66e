/*
 * Error types, each with a fixed string code; VALIDATE_ERR carries "1001".
 */
package com.galleto.lang.common.base.enums;

/**
 * 错误类型
 */
public enum EnumErrorType {

    /** 参数校验错误 **/
    VALIDATE_ERR("1001");

    private final String code;

    EnumErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
