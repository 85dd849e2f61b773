/*
 * Keeps an ordered list whose last element is the top, and shows each controller's view inside one
 * FrameLayout. Every way a controller leaves, through pop, remove, backTo or release, runs
 * destroy(), which pauses it if it is still running, destroys it, detaches its view and clears its
 * manager, so a controller is always paused before it is destroyed.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A stack of controllers shown in one view: the top one is visible and resumed, the ones under it
 * are hidden and paused.
 */
public class ControllerManager {
    private final ArrayList<Controller> stack = new ArrayList<Controller>();
    private final Context context;
    private FrameLayout contentView;

    public ControllerManager(Context context) {
        this.context = context;
    }

    public View getContentView() {
        // Created on first use, by the host or by the first show(), so every controller view lands
        // in the same frame.
        if (contentView == null) {
            contentView = new FrameLayout(context);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return contentView;
    }

    public Controller peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void push(Context context, Controller controller, Animation inAnimation, Animation outAnimation) {
        // Order matters: the new view is built (once per controller) and the controller is on the
        // stack before the old top is paused and hidden; the new one is shown and resumed last.
        Controller previous = peek();
        controller.setManager(this);
        View view = controller.createView(context);
        stack.add(controller);
        if (previous != null) {
            previous.onPause(context);
            hide(previous, outAnimation);
        }
        show(controller, inAnimation);
        controller.onResume(context);
    }

    /**
     * Pushes the controller and takes the one that was on top out of the stack.
     */
    public void replaceController(Context context, Controller controller, Animation inAnimation, Animation outAnimation) {
        Controller previous = peek();
        // After the push the old controller is no longer on top, so remove() destroys it without
        // showing or resuming anything.
        push(context, controller, inAnimation, outAnimation);
        if (previous != null) {
            remove(context, previous);
        }
    }

    public void pop(Context context, Animation inAnimation, Animation outAnimation) {
        Controller top = peek();
        if (top != null) {
            // Removed from the stack before destroy(), so peek() then returns the controller
            // beneath, which is shown again and resumed.
            stack.remove(top);
            destroy(context, top);
            Controller next = peek();
            if (next != null) {
                show(next, inAnimation);
                next.onResume(context);
            }
        }
    }

    public void remove(Context context, Controller controller) {
        // The top goes through pop() so the one under it comes back; any other controller is just
        // dropped and destroyed, and one not in the stack is ignored.
        if (controller == peek()) {
            pop(context, null, null);
        } else if (stack.remove(controller)) {
            destroy(context, controller);
        }
    }

    /**
     * Pops every controller above the given one, which then shows again.
     */
    public void backTo(Context context, Controller controller) {
        if (stack.contains(controller)) {
            // Ends because the controller is in the stack; with it already on top nothing is
            // popped, and it is still shown, and resumed if paused.
            while (peek() != controller) {
                Controller top = peek();
                stack.remove(top);
                destroy(context, top);
            }
            show(controller, null);
            if (controller.isPaused()) {
                controller.onResume(context);
            }
        }
    }

    /**
     * Hands the back key to the top controller when there is one under it to go back to.
     * @return false when there is nothing to go back to
     */
    public boolean back(Context context) {
        // With a single controller there is nothing to go back to, so the caller handles the key;
        // with two, the top's onBackPressed runs and true is returned.
        if (stack.size() > 1) {
            peek().onBackPressed(context);
            return true;
        }
        return false;
    }

    public void release(Context context) {
        // Destroys from the top down, so the running top is paused before the ones beneath.
        while (!stack.isEmpty()) {
            Controller top = stack.remove(stack.size() - 1);
            destroy(context, top);
        }
    }

    private void show(Controller controller, Animation animation) {
        View view = controller.getView();
        ViewGroup content = (ViewGroup) getContentView();
        // A view attached to another parent is moved here, since a view can have only one parent.
        if (view.getParent() != content) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setVisibility(View.VISIBLE);
        if (animation != null) {
            view.startAnimation(animation);
        }
    }

    private void hide(Controller controller, Animation animation) {
        if (animation != null) {
            controller.getView().startAnimation(animation);
        }
        controller.getView().setVisibility(View.GONE);
    }

    private void destroy(Context context, Controller controller) {
        if (!controller.isPaused()) {
            controller.onPause(context);
        }
        controller.onDestroy(context);
        View view = controller.getView();
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        controller.setManager(null);
    }
}
