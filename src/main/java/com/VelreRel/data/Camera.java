/*
 * Serializable camera record that holds identity, address, login, state, a cached CloudTalk access
 * interface and firmware data. Capabilities are kept as type names mapped to sets of names: a
 * sorted TreeMap that is created on first use, with each set keeping its insertion order. getLabel
 * picks a display name from brand, uid, serial and name. getFirmware never returns null, while
 * isDecryptImage reads the firmware field directly so it can answer false without creating one.
 */
package com.VelreRel.data;

import com.VelreRel.parser.json.FirmwareParser;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The entity of camera info
 */
public class Camera implements Serializable, KindroidType {
    /**
     * Pinned so serialized cameras still match this class when members change in compatible ways.
     */
    private static final long serialVersionUID = -6169911498218507370L;

    /**
     * Firmware update progress codes numbered 0 to 7; this class only declares them.
     */
    public static final int FIRMWARE_STATE_NONE_UPDATE = 0;
    public static final int FIRMWARE_STATE_HAVE_UPDATE = 1;
    public static final int FIRMWARE_STATE_DOWNLOAD = 2;
    public static final int FIRMWARE_STATE_DOWNLOAD_FAIL = 3;
    public static final int FIRMWARE_STATE_DOWNLOAD_SUCCESS = 4;
    public static final int FIRMWARE_STATE_UPDATE = 5;
    public static final int FIRMWARE_STATE_UPDATE_FAIL = 6;
    public static final int FIRMWARE_STATE_FORCE_UPDATE = 7;

    /**
     * Camera state Connecting, Online(CONNECTED), Offline(DISCONNECTED)
     */
    public enum State {
        /**
         * Declaration order sets ordinal(), so UNKNOWN is 0 and CONNECTING is 3; reordering
         * changes those numbers.
         */
        UNKNOWN, ONLINE, OFFLINE, CONNECTING
    };

    /**
     * Local connection cache
     */
    private CloudTalkAccessInterface access;

    /**
     * The camera UID
     */
    private String uid;

    /**
     * The brand of the camera
     */
    private String brand;

    /**
     * The model of the camera
     */
    private String model;

    /**
     * The serial of the camera
     */
    private String serial;

    /**
     * The name of the camera
     */
    private String name;

    /**
     * The essential state of the camera
     */
    private State state = State.CONNECTING;

    /**
     * The last online time of the camera
     */
    private Date lastOnline;

    /**
     * The local URL of the camera
     */
    private URI url;

    /**
     * The username to accessing the camera
     */
    private String username;

    /**
     * The password to accessing the camera
     */
    private String password;

    /**
     * The capabilities of the camera
     */
    private Map<String, Set<String>> capabilities;

    /**
     * Free text set and read only through setDescription and getDescription.
     */
    private String description;

    /**
     * Type string, stored and returned unchanged by its accessors.
     */
    private String type;

    /**
     * 固件结构
     */
    private Firmware firmware;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(Date lastOnline) {
        this.lastOnline = lastOnline;
    }

    /**
     * The argument is multiplied by 1000 before building the Date, so it is read as seconds: 1500
     * gives a Date 1,500,000 ms after the epoch. Zero or a negative value sets lastOnline to null.
     */
    public void setLastOnline(long milliseconds) {
        if (milliseconds <= 0)
            lastOnline = null;
        else
            lastOnline = new Date(1000l * milliseconds);
    }

    public URI getUrl() {
        return url;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The uid is chosen when brand is null or empty, whatever name holds. Otherwise serial is
     * chosen when name is null or empty, and name in all other cases. Example: brand "X", name "",
     * serial "S1" gives "S1". The result is null if the chosen field is null.
     */
    public String getLabel() {
        String label = null;
        if (brand == null || brand.length() == 0)
            label = uid;
        else if (name == null || name.length() == 0)
            label = serial;
        else
            label = name;

        return label;
    }

    /**
     * Creates the map on first use so callers never see null; types are kept in sorted order.
     */
    private Map<String, Set<String>> getCapabilities() {
        if (capabilities == null)
            capabilities = new TreeMap<String, Set<String>>();
        return capabilities;
    }

    /**
     * Returns false when the type has no set, so an unknown type is not an error.
     */
    public boolean hasCapability(String type, String name) {
        Set<String> set = getCapabilities().get(type);
        return set == null ? false : set.contains(name);
    }

    /**
     * Returns a read-only view, not a copy, so later addCapability calls show in it; returns null
     * for an unknown type.
     */
    public Set<String> getCapabilities(String type) {
        Set<String> set = getCapabilities().get(type);
        return set == null ? null : Collections.unmodifiableSet(set);
    }

    /**
     * The first call for a type creates its set, even when no names are passed. After that,
     * hasNoCapability returns false. Duplicate names are dropped by the set.
     */
    public void addCapability(String type, String... names) {
        Set<String> set = getCapabilities().get(type);
        if (set == null) {
            set = new LinkedHashSet<String>();
            getCapabilities().put(type, set);
        }
        set.addAll(Arrays.asList(names));
    }

    /**
     * Returns true only if at least one name was present. An emptied set stays in the map under
     * its type.
     */
    public boolean removeCapability(String type, String... names) {
        Set<String> set = getCapabilities().get(type);
        return set == null ? false : set.removeAll(Arrays.asList(names));
    }

    /**
     * Get the CloudTalkAccessInterface of current camera
     */
    public CloudTalkAccessInterface getAccess() {
        return access;
    }

    /**
     * Set the current CloudTalkAccessInterface
     */
    public void setAccess(CloudTalkAccessInterface access) {
        this.access = access;
    }

    /**
     * True only when no type key exists; a type whose set is empty still counts as a capability
     * entry.
     */
    public boolean hasNoCapability() {
        return getCapabilities().isEmpty();
    }

    /**
     * Set the current camera description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the current camera description
     */
    public String getDescription() {
        return description;
    }

    /**
     * If parsing throws JSONException, the assignment never runs and the previous firmware stays
     * in place.
     */
    public void setFirmware(JSONObject jsonFirmware) throws JSONException {
        firmware = new FirmwareParser().parse(jsonFirmware);
    }

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

    /**
     * Replaces a null firmware with an empty Firmware and keeps it, so this never returns null,
     * even after setFirmware(null).
     */
    public Firmware getFirmware() {
        if (this.firmware == null) {
            this.firmware = new Firmware();
        }
        return firmware;
    }

    /**
     * if firmware's version starts with D301, the image needs to be decrypted
     */
    public boolean isDecryptImage() {
        boolean decryptImage = false;

        // Reads the field instead of calling getFirmware, so the check never creates a Firmware; a
        // null firmware or null version gives false.
        if (firmware != null && firmware.getCurFmversion() != null && firmware.getCurFmversion().startsWith("D301")) {
            decryptImage = true;
        }
        return decryptImage;
    }
}
