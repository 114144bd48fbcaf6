package com.VelreRel.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The firmware state of a camera as the server reports it (see FirmwareParser). Serializable
 * because it travels inside a Device.
 */
public class Firmware implements KindroidType, Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String reason;
    private String url;
    private String versionname;
    private String md5;
    /**
     * 0 up to date, 1 an update is available, 2 the update is forced.
     */
    private int status;
    private int compel;
    private String appVersion;
    private String curFmversion;

    public Firmware() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCompel() {
        return compel;
    }

    public void setCompel(int compel) {
        this.compel = compel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCurFmversion() {
        return curFmversion;
    }

    public void setCurFmversion(String curFmversion) {
        this.curFmversion = curFmversion;
    }

    /**
     * The firmware as the JSON object it was parsed from (the keys FirmwareParser reads under
     * "firmware"); the upgrade dialogs send it to the camera as the command's data. Fields never
     * set are left out.
     */
    public JSONObject getjson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("url", url);
            json.putOpt("versionname", versionname);
            json.putOpt("md5", md5);
            json.put("status", status);
            json.put("compel", compel);
            json.putOpt("appversion", appVersion);
            json.putOpt("curFmversion", curFmversion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
