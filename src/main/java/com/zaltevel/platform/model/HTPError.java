/*
 * An error code and message; getCustomError uses -1, the same code HTPBaseParser gives failed
 * requests.
 */
package com.zaltevel.platform.model;

public class HTPError {
    public int code;
    public String message;

    public HTPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static HTPError getCustomError(String message) {
        return new HTPError(-1, message);
    }
}
