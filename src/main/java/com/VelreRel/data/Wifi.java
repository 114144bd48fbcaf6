package com.VelreRel.data;

import java.io.Serializable;

/**
 * One Wi-Fi network: from the phone's scan, from the camera's list (see WifiParser), or the one
 * chosen to pair a camera, which also carries the password and the bind id.
 */
public class Wifi implements KindroidType, Serializable, Comparable<Wifi> {
    private static final long serialVersionUID = 1L;

    private String SSID;
    private String BSSID;
    private String PASSWORD;
    private String MODE;
    private String FREQ;
    private String RATE;
    private String SIGNAL;
    private String AUTH;
    private String ACTIVE;
    private String QID;
    /**
     * Signal level 0 (weakest) to 3.
     */
    private int Level;
    /**
     * Utils.getAuth's code for AUTH; 4 is not supported.
     */
    private int AUTHTYPE;
    private long TIMESTAMP;
    private long bindID;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String sSID) {
        SSID = sSID;
    }

    public void setBSSID(String bSSID) {
        BSSID = bSSID;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public void setPASSWORD(String pASSWORD) {
        PASSWORD = pASSWORD;
    }

    public void setMODE(String mODE) {
        MODE = mODE;
    }

    public void setFREQ(String fREQ) {
        FREQ = fREQ;
    }

    public void setRATE(String rATE) {
        RATE = rATE;
    }

    public String getSIGNAL() {
        return SIGNAL;
    }

    public void setSIGNAL(String sIGNAL) {
        SIGNAL = sIGNAL;
    }

    public String getAUTH() {
        return AUTH;
    }

    public void setAUTH(String aUTH) {
        AUTH = aUTH;
    }

    public void setACTIVE(String aCTIVE) {
        ACTIVE = aCTIVE;
    }

    public void setQID(String qID) {
        QID = qID;
    }

    public int getLevel() {
        return Level;
    }

    public void setLevel(int level) {
        Level = level;
    }

    public int getAUTHTYPE() {
        return AUTHTYPE;
    }

    public void setAUTHTYPE(int aUTHTYPE) {
        AUTHTYPE = aUTHTYPE;
    }

    public void setTIMESTAMP(long tIMESTAMP) {
        TIMESTAMP = tIMESTAMP;
    }

    public void setBindID(long bindID) {
        this.bindID = bindID;
    }

    /**
     * The bind id in decimal, as the pairing key carries it.
     */
    public String getStrBindID() {
        return String.valueOf(bindID);
    }

    /**
     * Stronger signal first.
     */
    @Override
    public int compareTo(Wifi another) {
        return another.Level - Level;
    }
}
