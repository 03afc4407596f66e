/*
 * Distributed lock whose node lives under a parent derived from the caller's path: tryLock creates
 * that parent if it is missing, adds an ephemeral sequential child, and waits on the inherited
 * monitorObject, woken by the inherited listener, until checkMinPath reports the child first.
 * Timing out deletes the child and throws instead of returning false. unLock deletes the node
 * saved in a ThreadLocal by the same thread.
 */
package com.galleto.zk.lock;

import com.google.common.base.Strings;
import com.galleto.lang.log.Log;
import com.galleto.zk.common.ZKPathUtil;
import com.galleto.zk.exception.ZKLockException;
import com.galleto.zk.exception.ZKLockTimeoutException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;

/**
 * 遵循zookeeper分布式锁 (ZKLock)的控制锁
 */
public class DistributedZKLock extends AbstractLock implements Lock {
    /**LOG*/
    private Log LOG = Log.get(DistributedZKLock.class);

    /** 客户端等待时间 **/
    private static final int DEFAULT_THREAD_WAIT_TIME = 120;

    /** 业务线程默认等待时间 **/
    private static final int DEFAULT_LOCK_WAIT_TIME = 5000;

    /** 业务线程局部变量 **/
    private ThreadLocal<String> local = new ThreadLocal<String>();

    /**
     * 默认构造器
     */
    public DistributedZKLock() {
        this(System.getProperty("zkServers", "203.0.113.10:2181,203.0.113.10:2182,203.0.113.10:2183"), 3000);
    }

    /**
     * 指定服务器节点 + 客户端连接超时时间
     * 
     * @param zkServers
     *            Zookeeper节点，范例：127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183
     * @param zkClientTimeout
     *            连接Zookeeper超时时间(毫秒)
     */
    public DistributedZKLock(String zkServers, int zkClientTimeout) {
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
        // Resolves to a path under LOCK_WHOLE_NODE_PARENT that ends in
        // LOCK_WHOLE_NODE_SELF_PREFIX.
        return tryLock(NodePathContext.LOCK_WHOLE_NODE_PARENT + NodePathContext.LOCK_WHOLE_NODE_SELF_PREFIX, waitTime);
    }

    /**
     * @param path
     *            锁定节点
     * @param waitTime
     *            锁定节点超时时间 (毫秒)
     * @return true：获取到锁成功；超时未获取到锁时抛出ZKLockTimeoutException
     * @throws InterruptedException
     */
    @Override
    public boolean tryLock(String path, int waitTime) throws InterruptedException {
        if (!_zk.waitUntilConnected(0, TimeUnit.MILLISECONDS)) {
            _zk.waitUntilConnected();
        }
        // 加锁路径必须以"/"打头
        if (Strings.isNullOrEmpty(path) || !path.startsWith("/")) {
            throw new ZKLockException("路径不能为空或者空字符串");
        }

        // 判断父路径是否存在（存在：创建锁节点； 不存在：父节点创建持久化节点，再创建锁节点）
        List<String> list = ZKPathUtil.analysisZkPath(path);
        String nodeName = list.get(list.size() - 1);
        // ZKPathUtil builds a path from the segments, and the last segment is then appended after
        // a slash; lock nodes are created as children of that path.
        String parentPath = ZKPathUtil.createZkPath(list) + "/" + nodeName;
        if (!_zk.exists(parentPath)) {
            _zk.createPersistent(parentPath, true);
        }

        // 创建锁节点
        String result = _zk.createEphemeralSequential(parentPath + "/0" , null);
        local.set(result);
        _zk.subscribeDataChanges(result, listener);
        LOG.info(Thread.currentThread().getName() + "_" + result,new Object[]{});
        // The returned future is discarded, so this node is deleted about 10030 ms after creation
        // whatever waitTime is, unless unLock deletes it first or close drops the task.
        super.scheduleReleaseLock(result, 10000);

        long beginTime = System.currentTimeMillis();
        synchronized (monitorObject) {
            while (!checkMinPath(parentPath, result)) {
                // The deadline is checked before each wait, so with waitTime 0 a caller that is
                // not first times out on the first pass.
                if (waitTime < (System.currentTimeMillis() - beginTime)) { // 等待时间已过，未获锁抛异常
                    _zk.delete(result);
                    throw new ZKLockTimeoutException("获取锁超时了！");
                }
                monitorObject.wait(DEFAULT_THREAD_WAIT_TIME);
            }
        }
        return true;
    }

    /**
     * 释放当前线程持有的锁节点
     * 
     * @see com.galleto.zk.lock.Lock#unLock()
     */
    @Override
    public void unLock() {
        boolean res = true;
        try {
            String path = local.get();
            LOG.info("释放锁,path : " + path,new Object[]{});
            if (!_zk.waitUntilConnected(0, TimeUnit.MILLISECONDS)) {
                _zk.waitUntilConnected();
            }
            // delete returns false when the node is already gone, which leads to the
            // RuntimeException below; exceptions from the calls above are only printed and leave
            // res true.
            res = _zk.delete(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!res) {
            throw new RuntimeException();
        }
    }

    public static void main(String[] args) {
        try {
            final DistributedZKLock lock = new DistributedZKLock();
            lock.tryLock("/aaa/bbb/ccc/01010102/", 3000);
        } catch(Exception ex) {
        }
    }
}
