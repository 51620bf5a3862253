package com.alvotro.skm.aod.impl;

import static org.junit.Assert.*;

import com.alvotro.skm.aod.Request;
import com.alvotro.skm.aod.Request.Status;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

public class RequestRulesTest {

	@Test
	public void transitionTable() throws Exception {
		// rows: current status, columns: new status (QUEUED..FAILED); n = refused (-1)
		String[] table = { "022222", "002222", "nn01nn", "n000n0", "222202", "nnn1n1" };
		// transition uses neither the DAO nor the sender, so both may be null.
		RequestManager rm = new RequestManager(null, null);
		for (Status from : Status.values())
			for (Status to : Status.values()) {
				int action = rm.transition(from, to);
				assertEquals(from + "=>" + to, table[from.ordinal()].charAt(to.ordinal()), action < 0 ? 'n' : (char) ('0' + action));
			}
	}

	@Test
	public void cacheEviction() {
		LockableCache<Integer, String> c = new LockableCache<Integer, String>(2);
		assertNull(c.addAndLock(9, null));
		c.addAndLock(1, "a");
		c.add(2, "b");
		// add on an existing key keeps and returns the old value.
		assertEquals("b", c.add(2, "x"));
		c.add(3, "c"); // over the limit: the oldest unlocked item goes, the locked one stays
		assertEquals("a null c", c.get(1) + " " + c.get(2) + " " + c.get(3));
		c.unlock(1); // cache about full and 1 is the oldest: dropped right away
		assertNull(c.get(1));
		c = new LockableCache<Integer, String>(4);
		c.add(1, "a");
		assertEquals("a", c.getAndLock(1));
		c.unlock(1); // room left: kept
		assertEquals("a", c.get(1));
		c = new LockableCache<Integer, String>(2);
		c.add(1, "a");
		c.getAndLock(1);
		c.getAndLock(1);
		c.unlock(1); // cache about full and 1 is the oldest, but still locked once: kept
		assertEquals("a", c.get(1));
		c.unlock(1);
		assertNull(c.get(1));
	}

	@Test
	public void statusNotificationAfterTimerClearedCurrentRequest() throws Exception {
		final AvatarController ac = new AvatarController(1, 1, null, null);
		Request r = new Request();
		r.setRequestid(7);
		r.setStatus(Status.COMPLETED);
		ac.currentRequest = new Request(r);
		// the timer thread takes the write lock first, between notify's read unlock and write lock, and goes IDLE
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock() {
			final WriteLock writeLock = new WriteLock(this) {
				public void lock() {
					ac.currentRequest = null;
					super.lock();
				}
			};
			public WriteLock writeLock() {
				return writeLock;
			}
		};
		Field f = AvatarController.class.getDeclaredField("lock");
		f.setAccessible(true);
		f.set(ac, lock);
		ac.notify(r);
		// notify must leave no lock held and must still set the recheck flag, even though the
		// current request was cleared meanwhile.
		assertFalse(lock.isWriteLocked());
		assertEquals(0, lock.getReadLockCount());
		assertTrue(ac.stateRecheckFlag.get());
	}
}
