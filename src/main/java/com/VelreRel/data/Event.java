package com.VelreRel.data;

import java.io.Serializable;

/**
 * One alarm event of a camera from /v1/app/motion_events (see EventParser).
 */
public class Event implements KindroidType, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private int type;
    /**
     * Seconds since the epoch.
     */
    private long createtime;
    private String uid;
    private String title;
    private String description;
    private String city;
    /**
     * The event photo as the server sends it.
     */
    private String bitmap;
    /**
     * The event's time stamp, which the photo request names it by.
     */
    private long timestemp;

    public Event() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public long getTimestemp() {
        return timestemp;
    }

    public void setTimestemp(long timestemp) {
        this.timestemp = timestemp;
    }
}
