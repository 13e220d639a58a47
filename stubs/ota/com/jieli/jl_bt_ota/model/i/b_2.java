/*
 * Stand-in for the OTA SDK (com.jieli.jl_bt_ota), which is not served: an upgrade error as the
 * SDK's callers read it, a() its code and b() its message.
 */
package com.jieli.jl_bt_ota.model.i;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() { return code; }

    public String b() { return message; }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
