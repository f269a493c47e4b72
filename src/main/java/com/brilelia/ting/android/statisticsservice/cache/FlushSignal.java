/*
 * Merges flush requests from any thread into one pending level that a consumer drains with take,
 * which blocks until a level above NONE is pending. Levels only rise between takes, so the highest
 * request wins.
 */
package com.brilelia.ting.android.statisticsservice.cache;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 实时刷新控制器
 */
public class FlushSignal {

    public final static int NONE = -1;
    // 仅分组
    public final static int FLUSH_ONLY = 2;
    public final static int STABLE_TIME = 1;
    // 关闭当前客户端
    public final static int CLOSING = 3;

    private volatile int state = NONE;
    private Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void request(int x) {
        if (x < NONE) {
            throw new IllegalArgumentException("x must be greater than 0");
        }

        lock.lock();
        try {
            // Keeps the larger level: request(1) then request(2) leaves 2, and request(3) then
            // request(1) leaves 3. request(NONE) changes nothing and wakes no one.
            state = x > state ? x : state;
            if (x != NONE) {
                condition.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public int take() throws InterruptedException {
        lock.lock();
        try {
            while (state == NONE) {
                condition.await();
            }

            int result = state;
            state = NONE;
            return result;
        } finally {
            lock.unlock();
        }
    }
}
