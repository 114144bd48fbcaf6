/*
 * Resolves host names to addresses on a caller-supplied executor while bounding how long the
 * caller waits. A lock-guarded map holds addresses that earlier lookup tasks produced; resolve
 * takes an entry out of it, or else runs a lookup task that stores its result there, and waits for
 * that task up to the given timeout.
 */
package com.quarotec.cloudtalk;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CloudHostnameResolver {

    private final ExecutorService exectuor;
    private final Map<String, InetAddress> cache = new TreeMap<String, InetAddress>();
    private final Lock lock = new ReentrantLock();

    public CloudHostnameResolver(ExecutorService exectuor) {
        this.exectuor = exectuor;
    }

    public InetAddress resolve(final String hostname, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        InetAddress address;
        lock.lock();
        try {
            // Removing rather than reading means each stored address answers one call only; a
            // TreeMap also rejects a null hostname here with NullPointerException.
            address = cache.remove(hostname);
        } finally {
            lock.unlock();
        }
        if (address != null) {
            return address;
        }

        FutureTask<InetAddress> task = new FutureTask<InetAddress>(new Callable<InetAddress>() {
            @Override
            public InetAddress call() throws Exception {
                InetAddress address = InetAddress.getByName(hostname);
                lock.lock();
                try {
                    cache.put(hostname, address);
                } finally {
                    lock.unlock();
                }
                return address;
            }
        });
        exectuor.execute(task);
        // A lookup failure arrives wrapped in ExecutionException; on TimeoutException the task
        // keeps running and its address is stored for the next call.
        address = task.get(timeout, unit);
        return address;
    }
}
