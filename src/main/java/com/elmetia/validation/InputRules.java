package com.elmetia.validation;

/**
 * The rules that fields share.
 */
public class InputRules {
    /**
     * Something other than blanks is typed.
     */
    public static Condition.InputRule defaultRule() {
        return new Condition.InputRule() {
            @Override
            public boolean accept(String text) {
                // " a " passes; "" and "   " fail.
                return text.trim().length() > 0;
            }
        };
    }

    /**
     * A redeem code: 8 letters or digits.
     */
    public static Condition.InputRule verifyCode() {
        return new Condition.InputRule() {
            @Override
            public boolean accept(String text) {
                // The whole text must match: "AB12cd34" passes, and 7 or 9 characters fail.
                return text.matches("[A-Za-z0-9]{8}");
            }
        };
    }

    /**
     * Looks like an e-mail address: a name, "@" and a domain (the screen checks the address itself
     * on submit).
     */
    public static Condition.InputRule emailRule() {
        return new Condition.InputRule() {
            @Override
            public boolean accept(String text) {
                // Exactly one "@" and no blanks, with no dot required. "a@b" passes; "a@b@c" and
                // "a b@c" fail.
                return text.matches("[^@\\s]+@[^@\\s]+");
            }
        };
    }
}
