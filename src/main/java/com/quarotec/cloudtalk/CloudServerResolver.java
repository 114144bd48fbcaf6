/*
 * Resolves a server name to a URI through the device client on a caller-supplied executor,
 * bounding how long the caller waits. A lock-guarded map holds URIs from earlier lookups; resolve
 * takes one out if present, or else runs a lookup that stores its result and waits for it up to
 * the timeout.
 */
package com.quarotec.cloudtalk;

import com.quarotec.cloudtalk.client.CloudTalkDeviceClient;

import java.net.URI;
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

public class CloudServerResolver {

    private final ExecutorService exectuor;
    private final Map<String, URI> cache = new TreeMap<String, URI>();
    private final Lock lock = new ReentrantLock();
    private final CloudTalkDeviceClient client;

    public CloudServerResolver(ExecutorService exectuor, CloudTalkDeviceClient client) {
        this.exectuor = exectuor;
        this.client = client;
    }

    public URI resolve(final String uid, final String token, final String serverName,int timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        URI url;
        lock.lock();
        try {
            // Entries are keyed by serverName alone, so a URI looked up with one uid and token can
            // be handed to a later call with another, and each entry answers one call before it is
            // gone.
            url = cache.remove(serverName);
        } finally {
            lock.unlock();
        }
        if (url != null) {
            return url;
        }
        FutureTask<URI> task = new FutureTask<URI>(new Callable<URI>() {
            @Override
            public URI call() throws Exception {
                URI url = client.resolveServer(uid, token, serverName);
                lock.lock();
                try {
                    cache.put(serverName, url);
                } finally {
                    lock.unlock();
                }
                return url;
            }
        });
        exectuor.execute(task);
        // Client failures come wrapped in ExecutionException; after a timeout the task still
        // finishes and fills the map for the next call.
        url = task.get(timeout, unit);
        return url;
    }
}
