/*
 * Tests DistributedLock against a fresh in-process ZooKeeper for each test. A held lock makes a
 * second client's tryLock return false, and a queued waiter gets the lock after unLock. The
 * no-argument tryLock succeeds. The paths "" and "order_" both fail with a wrapper whose message
 * names VALIDATE_ERR.
 */
package com.galleto.zk.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galleto.lang.exception.AbstractExceptionWrapper;

import org.junit.Rule;
import org.junit.Test;

public class DistributedLockTest {

    /** 所有名字共用一个队列，每个测试用全新的Zookeeper **/
    @Rule
    public ZkTestServer zk = new ZkTestServer();

    @Test
    public void secondClientGetsFalseOrTheReleasedLock() throws Exception {
        DistributedLock a = zk.lock();
        DistributedLock b = zk.lock();
        assertTrue(a.tryLock("/order_", 3000));
        assertFalse(b.tryLock("/order_", 500));

        assertTrue(ZkTestServer.getsLockAfterUnLock(a, b, "/order_"));
    }

    @Test
    public void defaultNodeLocks() throws Exception {
        assertTrue(zk.lock().tryLock());
    }

    @Test
    public void badPathNamesValidateError() {
        DistributedLock lock = zk.lock();
        for (String path : new String[] { "", "order_" }) {
            AbstractExceptionWrapper e = assertThrows(AbstractExceptionWrapper.class, () -> lock.tryLock(path, 100));
            assertTrue(e.getMessage(), e.getMessage().contains("VALIDATE_ERR"));
        }
    }

    @Test
    public void holderKeepsTheLockPastItsWaitTime() throws Exception {
        DistributedLock a = zk.lock();
        assertTrue(a.tryLock("/order_", 300));
        // The holder's 300 ms only bounded its own wait, so 600 ms later a second client still
        // gets false.
        assertFalse(zk.lock().tryLock("/order_", 600));
        a.unLock();
    }
}
