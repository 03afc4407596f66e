/*
 * Unchecked exception base whose message is String.valueOf(info), giving "null" when info is null.
 */
package com.galleto.lang.exception;

/**
 * 异常包装基类，消息中带有错误类型与错误码
 */
public abstract class AbstractExceptionWrapper extends RuntimeException {

    public AbstractExceptionWrapper(ExceptionInfo info) {
        super(String.valueOf(info));
    }
}
