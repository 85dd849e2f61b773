package com.elmetia.validation;

/**
 * The bound of the phone and code fields: their text has at least this many characters. (The
 * screens give it 2 on a phone field that must also have exactly 11 digits, so the number is a
 * floor; the ceiling comes from the field's own LengthRule.)
 */
public class MinLengthRule implements Condition.InputRule {
    private final int length;

    public MinLengthRule(int length) {
        this.length = length;
    }

    @Override
    public boolean accept(String text) {
        // Inclusive: MinLengthRule(2) takes "12" but not "1", and 0 takes any text.
        return text.length() >= length;
    }
}
