/*
 * Tests DistributedZKLock against one ZooKeeper shared by the whole class, so each test uses its
 * own lock path. A contended tryLock throws ZKLockTimeoutException, and the waiter gets the lock
 * after release. close frees the lock, and tryLock() creates the default node. Bad paths and a
 * second unLock throw.
 */
package com.galleto.zk.lock;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galleto.zk.exception.ZKLockException;
import com.galleto.zk.exception.ZKLockTimeoutException;

import org.junit.ClassRule;
import org.junit.Test;

public class DistributedZKLockTest {

    @ClassRule
    public static ZkTestServer zk = new ZkTestServer();

    @Test
    public void secondClientTimesOutOrGetsTheReleasedLock() throws Exception {
        DistributedZKLock a = zk.zkLock();
        DistributedZKLock b = zk.zkLock();
        assertTrue(a.tryLock("/zk/timeout", 3000));
        assertThrows(ZKLockTimeoutException.class, () -> b.tryLock("/zk/timeout", 300));
        assertTrue(ZkTestServer.getsLockAfterUnLock(a, b, "/zk/timeout"));
    }

    @Test
    public void closeReleasesTheLockAndLeavesNoThreadHoldingTheJvm() throws Exception {
        DistributedZKLock a = zk.zkLock();
        assertTrue(a.tryLock("/zk/close", 1000));
        // Any thread named with the zk-lock-sche-rk prefix must be a daemon, so it cannot keep the
        // JVM running after the tests.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(t.getName(), t.isDaemon() || !t.getName().startsWith("zk-lock-sche-rk"));
        }
        a.close();
        assertTrue(zk.zkLock().tryLock("/zk/close", 1000));
    }

    @Test
    public void defaultNodeLocks() throws Exception {
        DistributedZKLock a = zk.zkLock();
        assertTrue(a.tryLock());
        // _zk is reachable because the test shares the package; the default node path is the
        // parent constant followed directly by the self prefix.
        assertTrue(a._zk.exists(NodePathContext.LOCK_WHOLE_NODE_PARENT + NodePathContext.LOCK_WHOLE_NODE_SELF_PREFIX));
        assertThrows(ZKLockTimeoutException.class, () -> zk.zkLock().tryLock(200));
    }

    @Test
    public void badPathAndSecondUnLockThrow() throws Exception {
        DistributedZKLock lock = zk.zkLock();
        for (String path : new String[] { null, "", "zk/no_slash" }) {
            assertThrows(ZKLockException.class, () -> lock.tryLock(path, 100));
        }
        assertTrue(lock.tryLock("/zk/unlock", 1000));
        lock.unLock();
        // The repeated unLock only has to throw some RuntimeException, not specifically a
        // ZKLockException.
        assertThrows(RuntimeException.class, lock::unLock);
    }
}
