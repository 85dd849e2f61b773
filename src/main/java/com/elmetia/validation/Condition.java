package com.elmetia.validation;

import java.util.ArrayList;

/**
 * Something that the view of a ConditionHandler waits for. A condition that changes calls
 * refresh(), and the handlers that hold it check again.
 */
public abstract class Condition {
    /**
     * A rule that the text of a field must pass.
     */
    public interface InputRule {
        boolean accept(String text);
    }

    private final ArrayList<ConditionHandler> handlers = new ArrayList<ConditionHandler>();

    public abstract boolean check();

    public void refresh() {
        // Iterates over a copy, so a handler may add or remove itself during its refresh without
        // breaking the loop.
        for (ConditionHandler handler : new ArrayList<ConditionHandler>(handlers)) {
            handler.refresh();
        }
    }

    void addHandler(ConditionHandler handler) {
        // Repeats are ignored, so each handler refreshes once per change.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    void removeHandler(ConditionHandler handler) {
        handlers.remove(handler);
    }
}
