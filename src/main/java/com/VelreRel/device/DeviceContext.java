/*
 * Registry of devices under one ReentrantLock. Devices are held both in an ordered list and in a
 * map keyed by uid, and per-uid maps cache access interfaces, access errors and post IDs. Every
 * method takes the lock for its whole body, so each call is atomic, but a sequence such as size()
 * followed by get(int) can see changes made in between. add and remove keep list and map in step.
 * remove and clear also drop cached accesses and errors, but leave deviceInfo entries in place.
 */
package com.VelreRel.device;

import com.VelreRel.android.Device;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkAccessRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceContext {

    private final Lock lock = new ReentrantLock();

    /**
     * Keeps insertion order, which toArray, toUidArray, get(int) and getLast follow. Adding the
     * same device twice makes two list entries, while map keeps a single entry per uid.
     */
    private final ArrayList<Device> list = new ArrayList<Device>();

    private final HashMap<String, Device> map = new HashMap<String, Device>();

    /*
     * this map cache the connection to the device
     */
    private final HashMap<String, CloudTalkAccessInterface> accesses = new HashMap<String, CloudTalkAccessInterface>();

    /*
     * this map cache the error occurred when access to the device
     */
    private final HashMap<String, Throwable> errors = new HashMap<String, Throwable>();

    /**
     * uid to post ID, filled only by put(String, String).
     */
    private final HashMap<String, String> deviceInfo = new HashMap<String, String>();

    public boolean isEmpty() {
        lock.lock();
        try {
            return list.size() == 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * list.remove drops the first entry equal to device; the maps drop whatever is stored under
     * its uid.
     */
    public void remove(Device device) {
        lock.lock();
        try {
            list.remove(device);
            map.remove(device.getUid());

            accesses.remove(device.getUid());
            errors.remove(device.getUid());
        } finally {
            lock.unlock();
        }
    }

    public CloudTalkAccessInterface getAccessInterface(String uid) {
        lock.lock();
        try {
            return accesses.get(uid);
        } finally {
            lock.unlock();
        }
    }

    public Throwable getError(String uid) {
        lock.lock();
        try {
            return errors.get(uid);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds a new array in list order; an empty context gives a zero-length array.
     */
    public String[] toUidArray() {
        lock.lock();
        try {
            String[] uids = new String[list.size()];
            for (int i = 0; i < list.size(); ++i)
                uids[i] = list.get(i).getUid();

            return uids;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The three put overloads are picked by the static type of the second argument. A bare null as
     * that argument does not compile, because it matches all three.
     */
    public void put(String uid, String postId) {
        lock.lock();
        try {
            deviceInfo.put(uid, postId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Records the error under uid even if no device with that uid was added.
     */
    public void put(String uid, Throwable throwable) {
        lock.lock();
        try {
            errors.put(uid, throwable);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caches the access under uid independently of list and map; a later put for the same uid
     * replaces it.
     */
    public void put(String uid, CloudTalkAccessInterface access) {
        lock.lock();
        try {
            accesses.put(uid, access);
        } finally {
            lock.unlock();
        }
    }

    public String getPostID(String uid) {
        lock.lock();
        try {
            return deviceInfo.get(uid);
        } finally {
            lock.unlock();
        }
    }

    public Device get(String uid) {
        lock.lock();
        try {
            return map.get(uid);
        } finally {
            lock.unlock();
        }
    }

    public void add(Device device) {
        lock.lock();
        try {
            list.add(device);
            map.put(device.getUid(), device);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a fresh array, so later changes to the context do not affect it.
     */
    public Device[] toArray() {
        lock.lock();
        try {
            Device[] devices = new Device[list.size()];
            list.toArray(devices);
            return devices;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wraps a snapshot copy taken under the lock; later changes to the context do not show in it.
     */
    public List<Device> unmodifiableList() {
        lock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Device>(list));
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            list.clear();
            map.clear();

            accesses.clear();
            errors.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when empty and otherwise the last added entry; the single-element branch yields
     * the same entry as the general case.
     */
    public Device getLast() {
        lock.lock();
        try {
            if (list.size() == 0)
                return null;
            else if (list.size() == 1)
                return list.get(0);
            else
                return list.get(list.size() - 1);
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return list.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to size()-1.
     */
    public Device get(int i) {
        lock.lock();
        try {
            return list.get(i);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds one request per list entry, in order, each pairing that device's uid with the same
     * userToken; duplicate list entries give duplicate requests.
     */
    public CloudTalkAccessRequest[] toAccessRequestArray(String userToken) {
        lock.lock();
        try {
            CloudTalkAccessRequest[] accessRequests = new CloudTalkAccessRequest[list.size()];
            for (int i = 0; i < list.size(); ++i)
                accessRequests[i] = new CloudTalkAccessRequest(list.get(i).getUid(), userToken);

            return accessRequests;
        } finally {
            lock.unlock();
        }
    }

}
