// Stand-in for the Kryptanium SDK's notification (outside code that no registry serves):
// a named message with the fields its callers read.
package com.kryptanium.notification;

public class Notification {
    public String name;
    public int type;
    public int count;
    public int errorCode;
    public Object data;
    public Object payload;

    public Notification(String name) {
        this.name = name;
    }

    public boolean isNamed(String name) {
        return name != null && name.equals(this.name);
    }

    @Override
    public String toString() {
        return "Notification(" + name + ")";
    }
}
