/*
 * Serializable record of one camera's settings: a response head, a set of int status values, a
 * volume value and the current Wi-Fi name. Every field is read and written only through its getter
 * and setter, and no setter checks its argument.
 */
package com.VelreRel.data;

import java.io.Serializable;

/**
 * Body Entity of camera setting
 * 
 */
public class AllSetting implements KindroidType, Serializable {
    /**
     * Fixed at 1 so Java serialization matches stored instances against this class by this number
     * rather than a computed one.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Common head of the response these settings arrived in; null until setResponseHead is called.
     */
    private Head responseHead;
    /**
     * Overall camera status code; this class gives no meaning to its values and copies them as
     * they come.
     */
    private int cameraStatus;
    /**
     * Event upload status
     */
    private int eventStatus;
    /**
     * Camera LED indication status
     */
    private int ledStatus;
    /**
     * Camera night mode status
     */
    private int nightStatus;
    /**
     * Camera picture rotation status
     */
    private int rotationStatus;
    /**
     * Camera audio detector status
     */
    private int audioStatus;
    /**
     * Camera microphone status
     */
    private int micStatus = 0;
    /**
     * Camera audio volume
     */
    private int volumeValue;
    /**
     * Current wifi name
     */
    private String wifiName;
    /**
     * Sound detection mode
     */
    private int soundStatus;
    /**
     * Motion detection mode
     */
    private int motionStatus;

    /**
     * Returns null when no head has been set.
     */
    public Head getResponseHead() {
        return responseHead;
    }

    public void setResponseHead(Head head) {
        this.responseHead = head;
    }

    public int getCameraStatus() {
        return cameraStatus;
    }

    /**
     * Stores the code unchanged; any value an int can hold is accepted.
     */
    public void setCameraStatus(int camStatus) {
        this.cameraStatus = camStatus;
    }

    public int getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(int evtStatus) {
        this.eventStatus = evtStatus;
    }

    public int getLedStatus() {
        return ledStatus;
    }

    public void setLedStatus(int led) {
        this.ledStatus = led;
    }

    public int getNightStatus() {
        return nightStatus;
    }

    public void setNightStatus(int nightStatus) {
        this.nightStatus = nightStatus;
    }

    public int getRotationStatus() {
        return rotationStatus;
    }

    public void setRotationStatus(int rotationStatus) {
        this.rotationStatus = rotationStatus;
    }

    public int getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(int audioStatus) {
        this.audioStatus = audioStatus;
    }

    public int getMicStatus() {
        return micStatus;
    }

    /**
     * micStatus starts at 0 and changes only through this setter.
     */
    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }

    public int getVolumeValue() {
        return volumeValue;
    }

    /**
     * No range is enforced here, so a negative or oversized volume is kept as given.
     */
    public void setVolumeValue(int volumeValue) {
        this.volumeValue = volumeValue;
    }

    public String getWifiName() {
        return wifiName;
    }

    /**
     * May be set to null or an empty string; getWifiName returns it as stored.
     */
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getSoundStatus() {
        return soundStatus;
    }

    public void setSoundStatus(int soundStatus) {
        this.soundStatus = soundStatus;
    }

    public int getMotionStatus() {
        return motionStatus;
    }

    public void setMotionStatus(int motionStatus) {
        this.motionStatus = motionStatus;
    }
    
}
