package com.quarotec.cloudmedia.util;

import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media synchronizer.
 * 
 * A single thread aligns the media as per the expected timestamp for each individual media. 
 * After the media is synchronized, it dispatches to registered media handler.
 * 
 * 
 */
public class MediaSynchronizer {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Guarding mutex for all internal fields and sub-components.
     */
    protected final Lock lock = new ReentrantLock();

    /**
     * Condition for {@link #lock} used for status updates.
     */
    protected final Condition cond = lock.newCondition();

    /**
     * Started synchronizer flag.
     */
    protected boolean started = false;

    /**
     * Offset between media time and system clock.
     */
    private long timeshift = 0;

    /**
     * Queue of all the buffers of the allocated queues.
     */
    protected PriorityQueue<MediaBuffer<?>> queue = new PriorityQueue<MediaBuffer<?>>();
    
    /**
     * Allocated queues.
     */
    protected LinkedList<MediaQueue<?>> mediaQueues = new LinkedList<MediaQueue<?>>();
    
    /**
     * Synchronizer runnable used to run the synchronizer.
     */
    protected class SynchronizerRunnable implements Runnable {

        @Override
        public void run() {
            runSynchronizer();
        }
        
    }

    /**
     * Constructor.
     */
    public MediaSynchronizer() {
    }

    /**
     * Starts the synchronizer.
     */
    public void start() {
        log.info("Starting.");
        lock.lock();
        try {
            if (started) {
                throw new IllegalStateException("Already started.");
            }
            
            log.info("Starting stream");
            
            Thread t = new Thread(new SynchronizerRunnable());
            t.setName(getClass().getName());
            t.start();
            
            // Waits until the new thread sets started. The timed await logs again every second
            // until then.
            while (!started) {
                log.info("Awaiting for thread to start...");
                cond.await(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted.", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stops the synchronizer.
     */
    public void stop() {     
        log.info("Stopping.");
        lock.lock();
        try {
            if (!started) {
                log.warn("Already stopped.");
                return;
            }
            // Clearing started makes the loop return at its next check. The await below ends when
            // runSynchronizer's finally block signals after flushing the queue.
            started = false;

            log.info("Signaling thread to stop...");
            cond.signal();
            log.info("Awaiting for thread to stop...");
            cond.await();
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to stop.", e);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Acquires a new queue.
     * 
     * @return media queue 
     */
    public <T> MediaQueue<T> create() {
        MediaQueue<T> aux;
        lock.lock();
        try {
            aux = new MediaQueue<T>(this);
            // Buffers from every queue share the single priority queue. This list only backs the
            // membership check in release() and the count in finalize.
            mediaQueues.add(aux);
        } finally {
            lock.unlock();
        }
        return aux;
    }

    /**
     * Releases the queue.
     * 
     * @param queue queue to be released.
     */
    public void release(MediaQueue<?> queue) {
        lock.lock();
        try {
            if (!mediaQueues.remove(queue)) {
                log.error("Not a managed queue: " + queue);
            }
        } finally {
            lock.unlock();
        }        
    }

    /**
     * Offers a new media buffer.
     * 
     * @param sink
     */
    void offer(MediaBuffer<?> sink) {
        lock.lock();
        try {
            // Buffers offered before start or after stop are dropped and not recycled.
            if (!started) {
                log.warn("Already stopped.");
                return;
            }
            
            queue.offer(sink);
            if (log.isTraceEnabled()) {
                log.trace("Signaling thread for new media...");
            }
            cond.signal();
            
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Waits for all queues and dispatches the buffers as per their expected timestamp.
     */
    protected void runSynchronizer() {
        lock.lock();
        try {
            // Set under the lock so start(), waiting on the same condition, sees it when
            // signalled.
            timeshift = 0;
            started = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
        
        log.info("Processing incoming medias.");
        
        try {
            while (true) {
                
                // Instance to be processed.
                MediaBuffer<?> aux;
                
                // Awaits until have an working instance.
                lock.lock();
                try {
                    // The loop absorbs spurious wakeups. The wait also ends when stop() clears
                    // started.
                    while (started && queue.isEmpty()) {
                        if (log.isTraceEnabled()) {
                            log.trace("Awaiting for incoming media...");
                        }
                        cond.await();
                    }
                    
                    if (!started) {
                        return;
                    }
                    
                    // The earliest timestamp is taken here and then handled outside the lock, so
                    // offers are not blocked while this thread sleeps or dispatches.
                    aux = queue.poll();
                } finally {
                    lock.unlock();
                }
                
                long currentTime = System.currentTimeMillis();
                long delay = 0;
                // Zero means the shift is unset. The first buffer fixes it as media time minus
                // wall clock and plays at once. Later buffers wait for their mapped time: with
                // shift 5000, timestamp 6040 at clock 1000 gives a delay of 40 ms.
                if (timeshift == 0) {
                    timeshift = aux.getTimestamp() - currentTime;
                } else {
                    delay = (aux.getTimestamp() - timeshift) - currentTime;
                }

                if (delay > 0) {
                    // Frame is not ready yet.
                    if (log.isTraceEnabled()) {
                        log.trace("Sleeping for " + delay + " ms...");
                    }
                    Thread.sleep(delay);
                } else if (delay < 0) {
                    // Readjust time shift
                    log.info("Adjusting time shift for: " + delay + "ms.");
                    // A late buffer moves the mapping by its lateness so later buffers are timed
                    // from this one. For example, a delay of -30 lowers timeshift by 30.
                    timeshift += delay;
                }

                // Send to the media handler
                aux.dispatch();

                // Recycle the media
                aux.recycle();

            }
        } catch (Exception ex) {
            // Closed-channel exceptions are treated as a normal shutdown and are not logged as
            // errors.
            if (! (ex instanceof AsynchronousCloseException) && !(ex instanceof ClosedChannelException)) {
                log.error("Failed to receive incoming packet.", ex);
            }
            
            lock.lock();
            try {
                // Cleared so later offers are dropped and start() can be called again.
                started = false;
                cond.signal();
            } finally {
                lock.unlock();
            }
        } finally {
            // Dispatch all pending buffers before resetting.
            lock.lock();
            try {
                // Leftover buffers are dispatched at once in the priority queue's iteration order,
                // which is not timestamp order, and they are not recycled.
                for (MediaBuffer<?> sink : queue) {
                    sink.dispatch();
                }
                log.info("Resetting queue.");
                // Every queue is forgotten, so a later release() of one of them logs an error.
                mediaQueues.clear();
                queue.clear();
                // Wake up a caller waiting in stop().
                cond.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Finalization method, used to assure the queue structures are cleared.
     * 
     * @throws Throwable 
     */
    @Override
    protected void finalize() throws Throwable {
        // Read without the lock; used only for warnings.
        if (mediaQueues.size() > 0) {
            log.warn("Dirty queues not yet released: " + mediaQueues.size());
        }
        if (queue.size() > 0) {
            log.warn("Dirty medias not yet dispatched: " + queue.size());
        }
        super.finalize();
    }
    
}
