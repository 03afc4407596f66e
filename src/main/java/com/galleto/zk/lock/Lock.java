package com.galleto.zk.lock;

/**
 * Zookeeper锁的方法
 */
public interface Lock {
    /**
     * 加锁
     * 
     * @return 是否加锁成功
     * @throws InterruptedException
     */
    public boolean tryLock() throws InterruptedException;

    /**
     * 
     * @param waitTime
     *            锁定超时时间(毫秒)
     * @return 是否加锁成功
     */
    public boolean tryLock(int waitTime) throws InterruptedException;

    /**
     * 
     * @param path
     *            锁定节点
     * @param waitTime
     *            锁定超时时间(毫秒)
     * @return 是否加锁成功
     */
    public boolean tryLock(String path, int waitTime) throws InterruptedException;

    /**
     * 释放已经被锁定节点
     */
    public void unLock();
}
