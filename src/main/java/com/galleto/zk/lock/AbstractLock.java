/*
 * Shared base for the ZooKeeper locks: subclasses set _zk, create sequential child nodes, and call
 * checkMinPath in a loop that waits on monitorObject until their node sorts first. listener wakes
 * those waiters when a watched node is deleted or receives one specific data value.
 * scheduleReleaseLock deletes a node after a delay on a daemon pool, and close stops pending
 * deletions before closing the client.
 */
package com.galleto.zk.lock;

import com.galleto.lang.log.Log;
import com.galleto.zk.exception.ZKLockException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;

public abstract class AbstractLock {

	/**LOG*/
	private Log LOG = Log.get(AbstractLock.class);

	/** 监听线程唤醒对象 **/
	protected Object monitorObject = new Object();

	/** 初始化调度线程池 **/
	ScheduledExecutorService service = Executors.newScheduledThreadPool(1000, new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Daemon threads, so pending release tasks never keep the JVM alive; the default
			// Thread-N name gets a fixed prefix.
			thread.setName("zk-lock-sche-rk-" + thread.getName());
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Zookeeper对象 **/
	protected ZkClient _zk;

	/**
	 * checkMinPath:判断当前值是否为最小的. <br/>
	 * 
	 * @param parentPath
	 * @param selfPath
	 * @return
	 */
	protected boolean checkMinPath(String parentPath, String selfPath) {
		List<String> subNodes = _zk.getChildren(parentPath);
		// Sorting the names puts them in the order of the sequence suffix ZooKeeper appends, given
		// a shared prefix; e.g. parent /p with children x0000000002 and x0000000001, and selfPath
		// /p/x0000000002, strips "/p/" to look up x0000000002, finds index 1 and returns false.
		Collections.sort(subNodes);
		int index = subNodes.indexOf(selfPath.substring(parentPath.length() + 1));
		switch (index) {
		case -1: {
			LOG.error("节点已不在了..., 节点路径：" + selfPath, new Object[] {});
			throw new ZKLockException("节点已不在了..., 节点路径：" + selfPath);
		}
		case 0: {
			LOG.info("获取到权限了..., 节点路径：" + selfPath, new Object[] {});
			return true;
		}
		default: {
			List<String> nodes = subNodes.subList(0, index);
			LOG.info("当前节点:" + selfPath + ",还有很多排队..." + index + "个,包括:" + toListString(nodes), new Object[] {});
			return false;
		}
		}
	}

	private String toListString(List<String> list) {
		StringBuffer sb = new StringBuffer();
		for (String s : list) {
			sb.append(s).append(";");
		}

		return sb.toString();
	}

	/**
	 * 调度任务，到期后删除指定节点
	 * 
	 * @param path
	 *            指定路径
	 * @param waitTime
	 *            等待的时间
	 * @return 调度任务，可取消
	 */
	protected ScheduledFuture<?> scheduleReleaseLock(final String path, int waitTime) {
		/*
		 * 在 waitTime 基础上额外延迟 30 毫秒后执行
		 */
		return service.schedule(new Runnable() {
			@Override
			public void run() {
				// A zero-timeout check comes first; only when disconnected does it block, with no
				// limit, until the client reconnects.
				if (!_zk.waitUntilConnected(0, TimeUnit.MILLISECONDS)) {
					_zk.waitUntilConnected();
				}
				if (_zk.exists(path)) {
					_zk.delete(path);
				}

			}
		}, waitTime + 30, TimeUnit.MILLISECONDS);
	}

	/**
	 * 关闭：停止调度线程池，关闭Zookeeper连接
	 */
	public void close() {
		// shutdownNow drops release tasks that have not yet run, and only then is the client
		// closed.
		service.shutdownNow();
		_zk.close();
	}

	/**
	 * 监听节点变化
	 */
	protected IZkDataListener listener = new IZkDataListener() {

		@Override
		public void handleDataDeleted(String dataPath) throws Exception {
			synchronized (monitorObject) {
				monitorObject.notifyAll();
			}
			// Unsubscribes after the first wake-up, so this listener fires once per subscribed
			// node.
			_zk.unsubscribeDataChanges(dataPath, this);
		}

		@Override
		public void handleDataChange(String dataPath, Object data) throws Exception {
			String s = String.valueOf(data);
			// Only this exact data value wakes waiters; any other write is ignored and the
			// subscription stays.
			if ("over123".equals(s)) {
				synchronized (monitorObject) {
					monitorObject.notifyAll();
				}
				_zk.unsubscribeDataChanges(dataPath, this);
			}
		}
	};
}
