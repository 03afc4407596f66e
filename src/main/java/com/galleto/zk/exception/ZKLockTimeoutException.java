/*
 * Lock failure subtype, so catching ZKLockException also catches timeouts.
 */
package com.galleto.zk.exception;

/**
 * 获取Zookeeper锁超时异常
 */
public class ZKLockTimeoutException extends ZKLockException {

    public ZKLockTimeoutException(String message) {
        super(message);
    }
}
