/*
 * Distributed lock built on ephemeral sequential nodes under LOCK_WHOLE_NODE_PARENT: tryLock
 * creates the caller's node, keeps its path in a ThreadLocal, and polls checkMinPath until the
 * node sorts first or waitTime runs out. A delayed release task deletes the node unless the lock
 * is won first. unLock writes data to the thread's node and deletes it. The class declares its own
 * monitorObject, which hides the inherited one, so only the listener registered in tryLock wakes
 * its waiters.
 */
package com.galleto.zk.lock;

import com.google.common.base.Strings;
import com.galleto.lang.common.base.enums.EnumErrorType;
import com.galleto.lang.exception.AbstractExceptionWrapper;
import com.galleto.lang.exception.ExceptionInfo;
import com.galleto.lang.exception.ExceptionInfoBuilder;
import com.galleto.lang.log.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;

/**
 * 基于Zookeeper临时顺序节点的分布式锁
 */
public class DistributedLock extends AbstractLock implements Lock {
    /**LOG*/
    private Log LOG = Log.get(DistributedLock.class);

    /** 业务线程等待时间 **/
    private static final int DEFAULT_THREAD_WAIT_TIME = 120;

    /** 业务线程默认等待时间 **/
    private static final int DEFAULT_LOCK_WAIT_TIME = 5000;

    /** 业务线程唤醒对象 **/
    private Object monitorObject = new Object();

    /** 业务线程局部变量 **/
    private ThreadLocal<String> local = new ThreadLocal<String>();

    /**
     * 默认构造器
     */
    public DistributedLock() {
        this("localhost:2181", 3000);
    }

    /**
     * 指定服务器节点 + 客户端连接超时时间
     * 
     * @param zkServers
     *            Zookeeper节点，范例：127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183
     * @param zkClientTimeout
     *            连接Zookeeper超时时间(毫秒)
     */
    public DistributedLock(String zkServers, int zkClientTimeout) {
        // The client is created here and owned by this instance; close in the base class shuts it
        // down.
        _zk = new ZkClient(zkServers, zkClientTimeout);
    }

    /**
     * 使用默认等待时间加锁
     */
    @Override
    public boolean tryLock() throws InterruptedException {
        return tryLock(DEFAULT_LOCK_WAIT_TIME);
    }

    /**
     * 使用默认锁节点加锁
     */
    @Override
    public boolean tryLock(int waitTime) throws InterruptedException {
        // The prefix becomes a child of LOCK_WHOLE_NODE_PARENT, e.g.
        // /lock_whole_node_parent/lock_whole_node_self_prefix0000000005 once the sequence is
        // appended.
        return tryLock(NodePathContext.LOCK_WHOLE_NODE_SELF_PREFIX, waitTime);
    }

    /**
     * @param path
     *            锁定节点（尾部为序号）
     * @param waitTime
     *            锁定节点超时时间 (毫秒)
     * @return true：获取到锁成功；false：没有获取到所（超时未获取到锁）
     * @throws InterruptedException
     */
    @Override
    public boolean tryLock(String path, int waitTime) throws InterruptedException {
        String result = null;
        ScheduledFuture<?> release = null;
        if (Strings.isNullOrEmpty(path) || !path.startsWith("/")) {
            ExceptionInfo info = ExceptionInfoBuilder.getInstance()
                    .buildErrorType(EnumErrorType.VALIDATE_ERR)
                    .buildErrorCode(EnumErrorType.VALIDATE_ERR.getCode())
                    .builder();
            throw new AbstractExceptionWrapper(info) {};
        }
        // Blocks with no limit while disconnected, so the waitTime clock below starts only after
        // the connection is up.
        if (!_zk.waitUntilConnected(0, TimeUnit.MILLISECONDS)) {
            _zk.waitUntilConnected();
        }
        if (!_zk.exists(NodePathContext.LOCK_WHOLE_NODE_PARENT)) {
            _zk.createPersistent(NodePathContext.LOCK_WHOLE_NODE_PARENT, true);
        }
        if (_zk.exists(NodePathContext.LOCK_WHOLE_NODE_PARENT)) {
            result = _zk.createEphemeralSequential(NodePathContext.LOCK_WHOLE_NODE_PARENT + path, null);
            // Stored per thread so that unLock, called from the same thread, finds this node.
            local.set(result);
            _zk.subscribeDataChanges(result, new IZkDataListener() {
                @Override
                public void handleDataDeleted(String dataPath) throws Exception {
                    synchronized (monitorObject) {
                        monitorObject.notifyAll();
                    }
                }

                @Override
                public void handleDataChange(String dataPath, Object data) throws Exception {
                    String s = String.valueOf(data);
                    System.out.println("****************************************");
                    if ("over".equals(s)) {
                        synchronized (monitorObject) {
                            monitorObject.notifyAll();
                        }
                    }
                }
            });
            // Deletes the node waitTime + 30 ms from now unless it is cancelled once the lock is
            // won.
            release = super.scheduleReleaseLock(result, waitTime);
        }

        long beginTime = System.currentTimeMillis();
        synchronized (monitorObject) {
            while (!checkMinPath(NodePathContext.LOCK_WHOLE_NODE_PARENT, result)) {
                // Each pass sleeps up to 120 ms or until notified, then re-reads the children;
                // with waitTime 5000, about 42 passes run before false is returned.
                monitorObject.wait(DEFAULT_THREAD_WAIT_TIME);
                if (waitTime < (System.currentTimeMillis() - beginTime)) { // 等待时间已过，未获锁返回false
                    // The node stays in place here; the scheduled release task deletes it shortly
                    // afterwards.
                    return false;
                }
            }
        }
        // cancel(false) does not interrupt a release task that has already started running.
        release.cancel(false); // 已获锁，到期不再删除节点
        return true;
    }

    /**
     * 释放当前线程持有的锁节点
     * 
     * @see com.galleto.zk.lock.Lock#unLock()
     */
    @Override
    public void unLock() {
        String path = local.get();
        if (!_zk.waitUntilConnected(0, TimeUnit.MILLISECONDS)) {
            _zk.waitUntilConnected();
        }
        // The data is written before the delete so watchers see a data change first; the delete
        // then fires handleDataDeleted.
        _zk.writeData(path, "over".getBytes());
        _zk.delete(path);
    }
}
