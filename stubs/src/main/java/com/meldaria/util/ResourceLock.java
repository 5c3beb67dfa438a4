// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/** Named locks within the JVM: getLock waits until no other thread holds the name, release frees it. */
public class ResourceLock {

	private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	public static LockHandle getLock(String name) {
		ReentrantLock lock = LOCKS.computeIfAbsent(name, key -> new ReentrantLock());
		lock.lock();
		return new LockHandle(lock);
	}

	public static class LockHandle {

		private final ReentrantLock lock;

		private LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		public void release() {
			lock.unlock();
		}
	}
}
