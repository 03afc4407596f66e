/*
 * Unchecked exception for ZooKeeper lock failures, carrying only a message.
 */
package com.galleto.zk.exception;

/**
 * Zookeeper锁异常
 */
public class ZKLockException extends RuntimeException {

    public ZKLockException(String message) {
        super(message);
    }
}
