/*
 * Stand-in for the OTA SDK (com.jieli.jl_bt_ota), which is not served: an upgrade error, its code
 * and its message.
 */
package com.jieli.jl_bt_ota.model.base;

public class BaseError {
    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
