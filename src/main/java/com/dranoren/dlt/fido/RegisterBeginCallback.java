/*
 * Gets the credential creation options and server challenge when registration begins, or the
 * failure.
 */
package com.dranoren.dlt.fido;

import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;

import okhttp3.Call;

interface RegisterBeginCallback {

    void onSuccess(AuthenticatorMakeCredentialOptions options, String challenge);

    void onFailure(Call call, Exception e);
}
