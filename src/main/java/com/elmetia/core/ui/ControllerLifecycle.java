package com.elmetia.core.ui;

import android.view.animation.Animation;

import com.elmetia.core.AppContext;
import com.elmetia.network.request.NetRequests;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;

import java.util.ArrayList;

/**
 * A router: it picks the screen to show (onStart) in its main manager, or in a second one that a
 * screen hosts. A paused router does not route; it routes again when it is resumed and started.
 */
public abstract class ControllerLifecycle {
    /**
     * Index 0 is the main manager and index 1 the second. Index 1 is null when the one-manager
     * constructor was used, so pass 1 only when a second manager was given.
     */
    private final ControllerManager[] managers;
    private final ArrayList<Integer> routeTags = new ArrayList<Integer>();
    private boolean paused;

    public ControllerLifecycle(ControllerManager manager) {
        this(manager, null);
    }

    public ControllerLifecycle(ControllerManager mainManager, ControllerManager secondaryManager) {
        managers = new ControllerManager[]{mainManager, secondaryManager};
    }

    protected abstract void onStart();

    /**
     * While paused, the call is dropped and not remembered: resume alone does not route, so
     * startRoute must be called again.
     */
    public void startRoute() {
        if (!paused) {
            // Cancels the old route's requests first, so they cannot finish into the new route.
            cancel();
            onStart();
        }
    }

    /**
     * Makes the controller the only one of the main manager.
     */
    protected void setController(Controller controller, Animation inAnimation, Animation outAnimation) {
        setController(controller, inAnimation, outAnimation, 0);
    }

    /**
     * Makes the controller the only one of a manager: 0 the main one, 1 the second one.
     */
    protected void setController(Controller controller, Animation inAnimation, Animation outAnimation, int manager) {
        ControllerManager target = managers[manager];
        // Released before the push, so the controller ends up the only one in that manager.
        target.release(AppContext.getContext());
        target.push(AppContext.getContext(), controller, inAnimation, outAnimation);
    }

    protected void pushController(Controller controller, Animation inAnimation, Animation outAnimation) {
        managers[0].push(AppContext.getContext(), controller, inAnimation, outAnimation);
    }

    /**
     * A request of the route, cancelled when the route is cancelled or paused.
     */
    protected void addRouteTag(int tag) {
        routeTags.add(tag);
    }

    public void cancel() {
        for (int tag : routeTags) {
            NetRequests.cancel(tag);
        }
        // Cleared so the tags are not cancelled again and the list does not keep growing.
        routeTags.clear();
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        // The flag is set before onPause. An override of onPause keeps the cancel only if it calls
        // super.
        paused = true;
        onPause();
    }

    public void onPause() {
        cancel();
    }
}
