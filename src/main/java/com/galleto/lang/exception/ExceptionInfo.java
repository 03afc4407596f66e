/*
 * Pairs an error type with a code; toString uses the enum constant's name, e.g.
 * "errorType=VALIDATE_ERR, errorCode=null".
 */
package com.galleto.lang.exception;

import com.galleto.lang.common.base.enums.EnumErrorType;

/**
 * 异常信息：错误类型 + 错误码
 */
public class ExceptionInfo {

    EnumErrorType errorType;

    String errorCode;

    @Override
    public String toString() {
        return "errorType=" + errorType + ", errorCode=" + errorCode;
    }
}
