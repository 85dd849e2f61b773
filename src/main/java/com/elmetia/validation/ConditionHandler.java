package com.elmetia.validation;

import android.view.View;

import java.util.ArrayList;

/**
 * Enables a view (a button) only while all its conditions hold, and follows them as they change.
 */
public class ConditionHandler {
    private final View target;
    private final ArrayList<Condition> conditions = new ArrayList<Condition>();

    public ConditionHandler(View target) {
        this.target = target;
    }

    /**
     * Adds a condition, which the handler follows from now on.
     */
    public void addCondition(Condition condition) {
        // Adding does not touch the view; bind or refresh sets it.
        conditions.add(condition);
        condition.addHandler(this);
    }

    /**
     * Checks the conditions now: the view is enabled only if all of them hold.
     */
    public void refresh() {
        boolean enabled = true;
        for (Condition condition : conditions) {
            // Once one check fails, the rest are not called. With no conditions the view is
            // enabled.
            enabled = enabled && condition.check();
        }
        target.setEnabled(enabled);
    }

    /**
     * Starts following the conditions (again, after release) from their state now.
     */
    public void bind() {
        // addHandler ignores repeats, so binding after addCondition registers nothing twice.
        for (Condition condition : conditions) {
            condition.addHandler(this);
        }
        refresh();
    }

    /**
     * Stops following the conditions.
     */
    public void release() {
        // The conditions stay in the list for a later bind. Until release, each condition holds
        // this handler and, through it, the view.
        for (Condition condition : conditions) {
            condition.removeHandler(this);
        }
    }
}
