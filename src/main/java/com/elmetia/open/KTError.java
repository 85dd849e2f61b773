package com.elmetia.open;

/**
 * A failed call: the server's error code and the text that explains it.
 */
public class KTError {
    public int code;
    public String description;

    public KTError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * An error raised on the device, which has no server code.
     */
    public KTError(String domain, String reason, String description) {
        // Code 0 marks a device error; domain and reason are dropped, and only the description is
        // kept.
        this(0, description);
    }

    @Override
    public String toString() {
        return "KTError(" + code + ", " + description + ")";
    }
}
