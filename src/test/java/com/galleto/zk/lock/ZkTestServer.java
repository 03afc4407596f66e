/*
 * JUnit rule that starts an embedded ZooKeeper on a free port, with data and logs under
 * target/zk-test/<port>, and shuts it down afterwards. It hands out lock clients connected to that
 * server. getsLockAfterUnLock runs the waiter on another thread to check handover.
 */
package com.galleto.zk.lock;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkServer;
import org.junit.rules.ExternalResource;

/**
 * 测试用：在回环地址的空闲端口上启动一个全新的进程内Zookeeper
 */
public class ZkTestServer extends ExternalResource {

    private ZkServer server;

    @Override
    protected void before() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, which is read and then released for
        // ZooKeeper to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String dir = "target/zk-test/" + port;
        server = new ZkServer(dir + "/data", dir + "/log", zk -> { }, port);
        server.start();
    }

    @Override
    protected void after() {
        server.shutdown();
    }

    /** 新建一个连接到该服务器的锁客户端 **/
    public DistributedZKLock zkLock() {
        return new DistributedZKLock("127.0.0.1:" + server.getPort(), 3000);
    }

    public DistributedLock lock() {
        return new DistributedLock("127.0.0.1:" + server.getPort(), 3000);
    }

    /** waiter在另一线程排队等待，holder释放后返回waiter是否获得锁 **/
    public static boolean getsLockAfterUnLock(Lock holder, Lock waiter, String path) throws Exception {
        Future<Boolean> waiting = Executors.newSingleThreadExecutor().submit(() -> waiter.tryLock(path, 3000));
        // The 300 ms pause and assertFalse confirm the waiter is still blocked before the holder
        // releases.
        Thread.sleep(300);
        assertFalse(waiting.isDone());
        holder.unLock();
        return waiting.get(2, TimeUnit.SECONDS);
    }
}
