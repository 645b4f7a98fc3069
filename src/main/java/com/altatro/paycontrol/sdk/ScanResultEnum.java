package com.altatro.paycontrol.sdk;

/**
 * What parsing a transaction (a QR code or a server answer) came to.
 */
enum ScanResultEnum {
    ERR_OK(0),
    /** nothing to parse */
    ERR_EMPTY(1),
    /** a QR code of another kind than a transaction's (203) */
    ERR_WRONG_TYPE(2),
    /** a field missing or unreadable */
    ERR_FORMAT(3),
    /** neither text nor binary data to confirm */
    ERR_NO_DATA(4);

    /**
     * parseFromQr and its siblings return this number rather than the constant.
     */
    final int id;

    ScanResultEnum(int id) {
        this.id = id;
    }
}
