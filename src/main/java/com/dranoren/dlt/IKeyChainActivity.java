/*
 * Declares what an activity provides so a seed's key chain certificate can be installed, picked as
 * an alias, granted, and protected with a PKCS password.
 */
package com.dranoren.dlt;

import android.content.Intent;
import android.security.KeyChainAliasCallback;

import java.util.function.Function;

/**
 * The part of an activity that installs, chooses and grants the key chain certificate of a seed.
 */
public interface IKeyChainActivity {

    void installCertificate(Intent installIntent, Function<Integer, Void> resultCallback);

    void chooseCertificate(KeyChainAliasCallback callback);

    void onGrantError(String message);

    void onGrantSuccess(String alias);

    String getPkcsPassword();
}
