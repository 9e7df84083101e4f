/*
 * Lists the KYC address kinds and converts them to and from display strings.
 */
package com.dranoren.digitalwallet.model;

public enum KycAddressType {
    residential,
    mailing,
    business;

    /**
     * Lowercases the input before valueOf, so "Mailing" gives mailing. Unknown text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static KycAddressType valueOfPossible (String value) {
        return valueOf(value.toLowerCase());
    }

    /**
     * With capitalize true, only the first letter is upper-cased, giving Residential, Mailing,
     * Business in declaration order.
     */
    public static String[] possibleValues(boolean capitalize) {
        KycAddressType[] types = KycAddressType.values();
        String[] names = new String[types.length];
        for (int index = 0; index < types.length; index++) {
            String name = types[index].name();
            if (capitalize) {
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
            }
            names[index] = name;
        }
        return names;
    }
}
