package com.VelreRel.data;

import android.content.Context;

import java.io.Serializable;

/**
 * Common head of a server or camera reply: the result code and reason, the cloudtalk namespace
 * and header, and the cmd/op/resp of the message, as HeadParser fills it.
 */
public class Head implements KindroidType, Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String reason;
    private String namespace;
    private int version;
    private String name;
    private int cmd;
    private int op;
    private int resp;
    private String token;
    private String phone;
    private String email;
    private String downloadProgress;

    /** The callers pass their context; a head keeps none. */
    public Head(Context context) {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public int getResp() {
        return resp;
    }

    public void setResp(int resp) {
        this.resp = resp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDownloadProgress(String downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
