/*
 * Gets the assertion options and server challenge when authentication begins, or the failure.
 */
package com.dranoren.dlt.fido;

import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;

import okhttp3.Call;

interface AuthenticateBeginCallback {

    void onSuccess(AuthenticatorGetAssertionOptions options, String challenge);

    void onFailure(Call call, Exception e);
}
