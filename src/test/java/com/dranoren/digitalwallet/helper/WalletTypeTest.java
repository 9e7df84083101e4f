/*
 * Checks how contact wallet types map to asset codes: 3 to ETH, 2 and 0 to CLEAR, and 1 to NATIVE.
 */
package com.dranoren.digitalwallet.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTypeTest {
    @Test
    public void contactWalletTypeMapsToAssetCode() {
        assertEquals("ETH", WalletType.getAssetCode(3));
        assertEquals("CLEAR", WalletType.getAssetCode(2));
        assertEquals("CLEAR", WalletType.getAssetCode(0));
        assertEquals("NATIVE", WalletType.getAssetCode(1));
    }
}
