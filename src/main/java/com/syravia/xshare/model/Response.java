/*
 * A reply with status and msg text; it has no setters, so only reflection sets them.
 */
package com.syravia.xshare.model;

public class Response {
    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
