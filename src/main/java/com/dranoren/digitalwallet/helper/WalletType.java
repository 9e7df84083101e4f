/*
 * Maps wallet type numbers to asset codes: 3 gives ETH, 0 and 2 give CLEAR, anything else NATIVE.
 */
package com.dranoren.digitalwallet.helper;

public class WalletType {

    public static String getAssetCode(int number) {
        switch (number)
        {
            case 3:
                return "ETH";
            case 0:
            case 2:
                return "CLEAR";
            default:
                return "NATIVE";
        }
    }
}
