// Stand-in for the Kryptanium SDK's notification centre (outside code that no registry serves):
// observers register per name; a post reaches each observer of that name on the main thread, as
// Observer.update(null, notification).
package com.kryptanium.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

public class NotificationCenter {
    private static final HashMap<String, ArrayList<Observer>> observers = new HashMap<String, ArrayList<Observer>>();

    public static synchronized void addObserver(Observer observer, String name) {
        ArrayList<Observer> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<Observer>();
            observers.put(name, list);
        }
        if (observer != null && !list.contains(observer)) {
            list.add(observer);
        }
    }

    public static synchronized void removeObserver(Observer observer) {
        for (ArrayList<Observer> list : observers.values()) {
            list.remove(observer);
        }
    }

    public static void post(String name) {
        post(new Notification(name));
    }

    public static void post(final Notification notification) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    post(notification);
                }
            });
            return;
        }
        ArrayList<Observer> targets;
        synchronized (NotificationCenter.class) {
            ArrayList<Observer> list = observers.get(notification.name);
            targets = list == null ? new ArrayList<Observer>() : new ArrayList<Observer>(list);
        }
        for (Observer observer : targets) {
            observer.update(null, notification);
        }
    }
}
