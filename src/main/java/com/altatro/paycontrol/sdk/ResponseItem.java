package com.altatro.paycontrol.sdk;

/**
 * The outcome of a request to the server and its data: the parsed answer on success, a PCISError
 * on failure, the new location on a redirect.
 */
class ResponseItem {
    public enum ResponceEnum {
        RequestSuccess,
        RequestFail,
        Redirect,
        JsonNotSupported
    }

    /**
     * Defaults to failure, so an item whose outcome is never set reads as a failed request.
     */
    private ResponceEnum responceEnum = ResponceEnum.RequestFail;
    /**
     * The data is untyped and its class depends on the outcome, so callers cast it after checking
     * responceEnum.
     */
    private Object data;

    protected static ResponseItem createFailure() {
        ResponseItem item = new ResponseItem();
        item.setResponceEnum(ResponceEnum.RequestFail);
        return item;
    }

    public ResponceEnum getResponceEnum() {
        return responceEnum;
    }

    public void setResponceEnum(ResponceEnum responceEnum) {
        this.responceEnum = responceEnum;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
