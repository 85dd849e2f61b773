package com.elmetia.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * A screen held by a ControllerManager: it builds its view once, is resumed while it is on top of
 * its manager and paused under another, and is destroyed when it leaves the manager. Managers that
 * it hosts inside its own view follow its pause, resume and destruction.
 */
public abstract class Controller {
    private View view;
    private ControllerManager manager;
    private ArrayList<ControllerManager> managers;
    /**
     * A controller starts paused; its manager resumes it when it is pushed.
     */
    private boolean paused = true;
    private boolean destroyed;

    public Controller(Context context) {
    }

    protected abstract View createRootView(Context context);

    protected void onViewCreated(Context context, View view) {
    }

    /**
     * The view is built once; onViewCreated runs right after, and later calls return the same
     * view.
     */
    View createView(Context context) {
        if (view == null) {
            view = createRootView(context);
            onViewCreated(context, view);
        }
        return view;
    }

    public View getView() {
        return view;
    }

    public ControllerManager getManager() {
        return manager;
    }

    void setManager(ControllerManager manager) {
        this.manager = manager;
    }

    public void addManager(ControllerManager manager) {
        if (managers == null) {
            managers = new ArrayList<ControllerManager>();
        }
        managers.add(manager);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only a hosted manager's top controller is resumed, and only if paused, so none is resumed
     * twice.
     */
    public void onResume(Context context) {
        paused = false;
        if (managers != null) {
            for (ControllerManager m : managers) {
                Controller top = m.peek();
                if (top != null && top.isPaused()) {
                    top.onResume(context);
                }
            }
        }
    }

    /**
     * As in onResume, only a resumed top controller is paused.
     */
    public void onPause(Context context) {
        paused = true;
        if (managers != null) {
            for (ControllerManager m : managers) {
                Controller top = m.peek();
                if (top != null && !top.isPaused()) {
                    top.onPause(context);
                }
            }
        }
    }

    public void onDestroy(Context context) {
        paused = true;
        destroyed = true;
        // Releasing destroys every controller of the hosted managers, top first; clearing the list
        // makes a second call do nothing to them.
        if (managers != null) {
            for (ControllerManager m : managers) {
                m.release(context);
            }
            managers = null;
        }
    }

    public void onBackPressed(Context context) {
    }
}
