package com.alvotro.skm.aod.impl;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generic thread-safe cache with per-item locks.
 * Old unlocked items are pushed out of the cache
 * if the cache size is over the maximum limit.
 *
 * @param <K> key class
 * @param <V> value class
 */
class LockableCache<K, V> {
    /**
     * lockCount counts threads holding or waiting for the item lock. It changes only under the
     * cache lock. Items with a non-zero count are never evicted.
     */
    private class CacheItem {
        final K key;
        final V value;
        final ReentrantLock lock = new ReentrantLock();
        int lockCount = 0;

        CacheItem(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    private final Map<K, CacheItem> pool;
    private final Deque<CacheItem> queue;
    private final ReentrantLock lock;
    private final int maxSize;

    LockableCache(int maxSize) {
        this.pool = new HashMap<K, CacheItem>();
        this.queue = new LinkedList<CacheItem>();
        this.lock = new ReentrantLock();
        this.maxSize = maxSize;
    }

    /**
     * The int is boxed to Integer, so it matches only Integer keys. The item is not locked.
     */
    V get(int id) {
        try {
            lock.lock();
            CacheItem ci = pool.get(id);
            return ci == null ? null : ci.value;
        } finally {
            lock.unlock();
        }
    }

    void remove(int id) {
        try {
            lock.lock();
            queue.remove(pool.remove(id));
        } finally {
            lock.unlock();
        }
    }

    /**
     * If the key is already present, the stored value is kept and returned, and the new one is
     * discarded.
     */
    V add(K key, V value) {
        CacheItem ci = new CacheItem(key, value);
        try {
            lock.lock();
            CacheItem ciPool = pool.get(key);
            if (ciPool == null) {
                pool.put(key, ci);
                queue.addFirst(ci);
                maintainCacheSize();
            } else {
                ci = ciPool;
            }
        } finally {
            lock.unlock();
        }
        return ci.value;
    }

    // Get item from the cache and lock it if found
    V getAndLock(K key) {
        // lockCount is raised under the cache lock before blocking, so the item cannot be evicted
        // while its caller waits. The item lock is taken outside the cache lock, so a busy item
        // does not block the whole cache.
        CacheItem ci = null;
        try {
            lock.lock();
            ci = pool.get(key);
            if (ci != null) {
                ci.lockCount++;
            }
        } finally {
            lock.unlock();
        }

        if (ci == null) {
            return null;
        }
        ci.lock.lock();
        return ci.value;
    }

    // Add item to the cache and lock it
    V addAndLock(K key, V value) {
        // Null is not stored and nothing is locked, so the caller must not call unlock.
        if (value == null) {
            return null;
        }

        CacheItem ci = new CacheItem(key, value);
        try {
            lock.lock();
            CacheItem ciPool = pool.get(key);
            if (ciPool == null) {
                ci.lockCount++;
                pool.put(key, ci);
                queue.addFirst(ci);
                maintainCacheSize();
            } else {
                ci = ciPool;
                ci.lockCount++;
            }
        } finally {
            lock.unlock();
        }

        ci.lock.lock();
        return ci.value;
    }

    // Release a lock for item stored in the cache
    void unlock(K key) {
        // Must be called by the thread holding the item lock. Otherwise ReentrantLock.unlock
        // throws IllegalMonitorStateException.
        try {
            lock.lock();
            CacheItem ciPool = pool.get(key);
            if (ciPool != null) {
                ciPool.lock.unlock();
                ciPool.lockCount--;

                // Drop the item right away if the cache is about full
                // and it is the oldest one in the queue, locked by no one else
                if (ciPool.lockCount == 0 && queue.size() >= maxSize - 1 &&
                    key.equals(queue.getLast().key)) {
                    pool.remove(key);
                    queue.removeLast();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Evicts from the oldest end and skips locked items. If all surplus items are locked, the
     * cache stays above maxSize.
     */
    private void maintainCacheSize() {
        int count = queue.size() - maxSize;
        if (count > 0) {
            Iterator<CacheItem> iter = queue.descendingIterator();
            while (iter.hasNext() && count > 0) {
                CacheItem ci = iter.next();
                if (ci.lockCount == 0) {
                    pool.remove(ci.key);
                    iter.remove();
                    count--;
                }
            }
        }
    }

}
