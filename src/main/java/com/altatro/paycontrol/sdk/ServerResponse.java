package com.altatro.paycontrol.sdk;

/**
 * An immutable record of a server's answer: its body, HTTP response code and Location header.
 */
class ServerResponse {
    /**
     * The fields are assigned only in the constructor, and no setters exist.
     */
    private String location;
    private int responseCode;
    private String body;

    /**
     * The argument order is body, code, location, which differs from the field order.
     */
    public ServerResponse(String body, int responseCode, String location) {
        this.location = location;
        this.responseCode = responseCode;
        this.body = body;
    }

    public String getLocation() {
        return location;
    }

    public String getBody() {
        return body;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
