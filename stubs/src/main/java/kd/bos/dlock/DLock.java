// Stand-in for the host platform's DLock: a reentrant lock per key, within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final ReentrantLock lock;
	private boolean locked;

	private DLock(String key) {
		lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	public static DLock createReentrant(String key) {
		return new DLock(key);
	}

	public void lock() {
		lock.lock();
		locked = true;
	}

	@Override
	public void close() {
		if (locked) {
			lock.unlock();
			locked = false;
		}
	}
}
