/*
 * Fluent builder that fills one ExceptionInfo through its package-private fields: call
 * getInstance, then buildErrorType and buildErrorCode in any order, then builder() returns that
 * same instance, so later build calls still change it.
 */
package com.galleto.lang.exception;

import com.galleto.lang.common.base.enums.EnumErrorType;

/**
 * 异常信息构造器
 */
public class ExceptionInfoBuilder {

    private final ExceptionInfo info = new ExceptionInfo();

    public static ExceptionInfoBuilder getInstance() {
        return new ExceptionInfoBuilder();
    }

    public ExceptionInfoBuilder buildErrorType(EnumErrorType errorType) {
        info.errorType = errorType;
        return this;
    }

    public ExceptionInfoBuilder buildErrorCode(String errorCode) {
        info.errorCode = errorCode;
        return this;
    }

    public ExceptionInfo builder() {
        return info;
    }
}
