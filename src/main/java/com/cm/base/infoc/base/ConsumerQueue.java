/*
 * Runs one background consumer that hands queued items, in arrival order, to a listener. enqueue
 * adds an item under the queue's lock and starts a worker thread if none is running. The worker
 * polls items until the queue stays empty for waitTimeout milliseconds or it is interrupted. It
 * then clears consumerThread so that the next enqueue starts a fresh worker. Instances come only
 * from Builder, which supplies the listener.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

import com.cm.base.infoc.util.LogUtil;

public final class ConsumerQueue<E> {
    /**
     * Its monitor guards the queue, consumerThread and the wait/notify handshake between enqueue
     * and the worker.
     */
    final Queue<E> queue = new LinkedList<>();
    final ItemListener<E> listener;
    boolean firstRun = true;
    /**
     * Null while no worker is alive; it is set and cleared only while holding the queue's lock.
     */
    Thread consumerThread = null;
    /**
     * Idle limit in milliseconds: 17000 lets a worker wait 17 s for new items before exiting.
     */
    int waitTimeout = 17000;

    private ConsumerQueue(Builder<E> builder) {
        this.listener = builder.listener;
    }

    public final void enqueue(E e) {
        // Null items are dropped, so a null from poll never reaches the listener.
        if (e == null) {
            return;
        }
        synchronized (this.queue) {
            this.queue.offer(e);
            if (this.consumerThread == null) {
                this.consumerThread = new Thread() {
                    public final void run() {
                        LogUtil.debug("创建消费队列线程");
                        E item;
                        // firstRun belongs to the instance, so only the first worker ever created
                        // waits 3000 ms; later workers start polling at once.
                        if (firstRun) {
                            firstRun = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        do {
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        // wait releases the lock so enqueue can add items, and its
                                        // notify ends the wait early.
                                        queue.wait(waitTimeout);
                                        if (queue.isEmpty()) {
                                            consumerThread = null;
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                item = queue.poll();
                            }
                            // The listener runs outside the lock, so enqueue is not blocked while
                            // an item is handled.
                            if (listener != null) {
                                listener.onItem(item);
                            }
                        } while (true);
                    }
                };
                this.consumerThread.start();
            }
            // This wakes a worker blocked in the timed wait on an empty queue.
            this.queue.notify();
        }
    }

    public interface ItemListener<E> {
        void onItem(E item);
    }

    static final class Builder<E> {
        ItemListener<E> listener = null;

        ConsumerQueue<E> build() {
            return new ConsumerQueue<>(this);
        }
    }
}
