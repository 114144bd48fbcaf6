package com.VelreRel.data;

import java.io.Serializable;
import java.util.ArrayList;

// Save group info, contain head and list<T>
public class Group<T extends KindroidType> extends ArrayList<T> implements KindroidType,
        Serializable {
    /**
     * Group is itself an ArrayList, so its items must be Serializable too for serialization to
     * succeed.
     */
    private static final long serialVersionUID = 1L;

    private int Page;
    /**
     * Timestamp
     */
    private long ts;
    private String bitmapImage;
    /**
     * Common head in response
     */
    private Head head = null;
    /**
     * The size of the list
     */
    private int ItemCount = 0;
    /**
     * Error code, when get the list finish should check this and then handle
     * the error
     */
    private int code = 0;
    private String reason;

    /**
     * Reads and writes the ts field.
     */
    public long getTimestemp() {
        return ts;
    }

    public void setTimestemp(long timestemp) {
        ts = timestemp;
    }

    public String getBitmap() {
        return bitmapImage;
    }

    public void setBitmap(String bitmap) {
        bitmapImage = bitmap;
    }

    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }

    /**
     * Set by the caller and independent of size(), so it can differ from the number of items held.
     */
    public int getItemCount() {
        return ItemCount;
    }

    public void setItemCount(int itemCount) {
        ItemCount = itemCount;
    }

    /**
     * Stays 0 unless set; callers check it after the list is filled.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getPage() {
        return Page;
    }

    public void setPage(int page) {
        Page = page;
    }
}
