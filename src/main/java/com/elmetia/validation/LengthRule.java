package com.elmetia.validation;

/**
 * The text has from min to max characters.
 */
public class LengthRule implements Condition.InputRule {
    private final int min;
    private final int max;

    /**
     * Exactly this many characters.
     */
    public LengthRule(int length) {
        this(length, length);
    }

    public LengthRule(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean accept(String text) {
        // Both bounds are inclusive: LengthRule(6, 18) takes 6 and 18 characters, not 5 or 19.
        return text.length() >= min && text.length() <= max;
    }
}
