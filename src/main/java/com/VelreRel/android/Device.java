/*
 * Serializable description of one camera: network details used to choose a media transport,
 * identity and labelling fields, credentials, online state, firmware, and capability names grouped
 * by category. Instances travel between screens as an intent extra and sort by uid through
 * compareTo. The capability map and the firmware are created lazily on first access, so
 * getFirmware never returns null and the capability methods work on a device built with the
 * no-argument constructor.
 */
package com.VelreRel.android;

import com.VelreRel.data.Firmware;
import com.VelreRel.data.KindroidType;
import com.VelreRel.parser.json.FirmwareParser;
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

public class Device implements Serializable, Comparable<Device>, KindroidType{
    public static final int FIRMWARE_STATE_NONE_UPDATE     = 0;    // 设备无固件
    public static final int FIRMWARE_STATE_HAVE_UPDATE     = 1;    // 设备已经有固件，可以进行更新
    public static final int FIRMWARE_STATE_DOWNLOAD        = 2;    // 设备正在下载固件
    public static final int FIRMWARE_STATE_DOWNLOAD_FAIL   = 3;    // 设备下载固件失败
    public static final int FIRMWARE_STATE_DOWNLOAD_SUCCESS= 4;    // 设备下载固件成功
    public static final int FIRMWARE_STATE_UPDATE          = 5;    // 设备正在更新固件
    public static final int FIRMWARE_STATE_UPDATE_FAIL     = 6;    // 设备更新固件失败
    public static final int FIRMWARE_STATE_FORCE_UPDATE    = 7;    // 设备必须进行升级
    
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5319587781066088662L;
	/**
	 * TimeListAdapter compares this with the local NAT type to pick relay or streaming.
	 */
	private int nat; //nat 类型
    private String router; //外网地址
    private String address; //设备地址
    private int http_port;
    private String http_uri;
    private String messaging_url;
    private String messaging_server;
    private String messaging_token;
    private String uid;
    private String type;
    private String brand;
    private String model;
    private String serial;
    private String name;
    private String description;
    /**
     * A new device starts OFFLINE with no lastOnline date.
     */
    private State state = State.OFFLINE;
    private Date lastOnline;

    private String username;
    private String password;
    private Firmware firmware;
    /**
     * When non-null, TimeListAdapter picks HTTP push without comparing NAT types.
     */
    private URI url;  // directed device url
    /**
     * Null until first use; getCapabilities() creates it.
     */
    private Map<String, Set<String>> capabilities;

    /**
     * 0 until set.
     */
    private int shareStatus = 0;

    public enum State {
        ONLINE, OFFLINE
    };

    public Device() {}
   
    public void setRouter(String router) {
        this.router = router;
    }
    
    public String getRouter() {
        return this.router;
    }

    public void setNat(int nat) {
        this.nat = nat;
    }
    
    public int getNat() {
        return this.nat;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    
    public String getAddress() {
        return this.address;
    }

    public int getHttpPort() {
        return http_port;
    }

    public void setHttpPort(int port) {
        this.http_port = port;
    }

    public String getHttpUri() {
        return http_uri;
    }

    public void setHttpUri(String uri) {
        this.http_uri = uri;
    }

    public String getMsgServer() {
        return messaging_server;
    }

    public void setMsgServer(String server) {
        this.messaging_server = server;
    }

    public String getMsgUrl() {
        return messaging_url;
    }

    public void setMsgUrl(String url) {
        this.messaging_url = url;
    }

    public String getMsgToken() {
        return messaging_token;
    }

    public void setMsgToken(String token) {
        this.messaging_token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String key) {
        this.uid = key;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type= type;
    }
    
    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand= brand;
    }
    
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model= model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial= serial;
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
     * Takes seconds since the epoch; for example 1500 gives a Date 1,500,000 ms after the epoch,
     * and 0 or a negative value clears the date to null.
     */
    public void setLastOnline(long lastOnline) {
        if ( lastOnline <= 0 ) {
            this.lastOnline = null;
        } else {
            this.lastOnline = new Date(lastOnline * 1000);
        }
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
     * Without a brand the uid is shown; with a brand the name wins if non-empty, else the serial.
     * Example: empty brand and name Door gives the uid; a set brand with an empty name gives the
     * serial.
     */
    public String getLabel() {
        if (brand == null || brand.length() == 0) {
            return uid;
        } else if (name != null && name.length() != 0) {
            return name;
        } else {
            return serial;
        }
    }

    /**
     * Created as a TreeMap on first call, so categories are kept in key order and the field may
     * still be null right after construction.
     */
    private Map<String, Set<String>> getCapabilities() {
        if (capabilities == null)
            capabilities = new TreeMap<String, Set<String>>();
        return capabilities;
    }

    /**
     * An unknown category yields false rather than an error.
     */
    public boolean hasCapability(String category, String name) {
        Set<String> capabilities = getCapabilities().get(category);
        if (capabilities == null)
            return false;
        else
            return capabilities.contains(name);
    }

    public Set<String> getCapabilities(String category) {
        Set<String> capabilities = getCapabilities().get(category);
        // Returns a read-only view backed by the live set, so later addCapability calls show
        // through it; null for an unknown category.
        return capabilities == null ? null : Collections.unmodifiableSet(capabilities);
    }

    /**
     * New categories get a LinkedHashSet, which keeps names in first-added order and drops
     * duplicates. Calling with no names still creates an empty category, which makes
     * hasNoCapability return false.
     */
    public void addCapability(String category, String... capabilities) {
        Set<String> capabilitySet = getCapabilities().get(category);
        if (capabilitySet == null) {
            capabilitySet = new LinkedHashSet<String>();
            getCapabilities().put(category, capabilitySet);
        }

        capabilitySet.addAll(Arrays.asList(capabilities));
    }

    public boolean removeCapability(String category, String... capabilities) {
        Set<String> capabilitySet = getCapabilities().get(category);
        // True only if some name was actually removed; a category emptied this way stays in the
        // map.
        return capabilitySet != null ? capabilitySet.removeAll(Arrays.asList(capabilities)) : false;
    }

    @Override
	public int compareTo(Device other) {
		// Orders by uid alone; both uids must be non-null, or String.compareTo throws.
		return this.uid.compareTo(other.uid);
	}
    
    /**
     * Counts categories, not names, so a category holding an empty set still counts.
     */
    public boolean hasNoCapability() {
        return getCapabilities().isEmpty();
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }

	public void setFirmware(JSONObject json) throws JSONException {
		// Replaces any previous firmware with the parsed result; if parse throws JSONException,
		// the old value stays in place.
		this.firmware = new FirmwareParser().parse(json);
	}

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

	public Firmware getFirmware() {
    	// Installs an empty Firmware on first access, so callers can change the returned object
    	// and the change is kept.
    	if(this.firmware==null){
    		this.firmware = new Firmware();
    	}
    	return this.firmware;
    }

    public void setShareStatus(int shareStatus) {
        this.shareStatus = shareStatus;
    }
    
    public int getShareStatus() {
        return this.shareStatus;
    }

}
