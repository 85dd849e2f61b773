/*
 * Makes a field's text a condition: the text watcher below calls refresh() after every edit, so
 * each ConditionHandler holding this condition checks again and re-enables or disables its view,
 * and check() runs the rules in the order they were added.
 */
package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds while the text of a field passes all its rules; checks again as the text changes.
 */
public class FieldCondition extends Condition {
    private final TextView field;
    private final ArrayList<InputRule> rules = new ArrayList<InputRule>();

    public FieldCondition(TextView field) {
        this.field = field;
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the edit is applied, so check() sees the new text.
                refresh();
            }
        });
    }

    public void addRule(InputRule rule) {
        if (!rules.contains(rule)) {
            rules.add(rule);
        }
    }

    public void removeRule(InputRule rule) {
        rules.remove(rule);
    }

    @Override
    public boolean check() {
        String text = field.getText().toString();
        // Stops at the first rule that fails; with no rules the field holds.
        for (InputRule rule : rules) {
            if (!rule.accept(text)) {
                return false;
            }
        }
        return true;
    }
}
