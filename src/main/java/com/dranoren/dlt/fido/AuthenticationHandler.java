/*
 * FidoAuth calls onAuthBeginSuccess with the options, then onAuthCompleteStarted with the pending
 * complete call; failures arrive through onFailure.
 */
package com.dranoren.dlt.fido;

import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;

import okhttp3.Call;

/**
 * Steps of a FIDO authentication; the result comes back through onListCredentials.
 */
interface AuthenticationHandler extends ListKeysCallback {

    void onAuthBeginSuccess(AuthenticatorGetAssertionOptions options);

    void onAuthCompleteStarted(Call request);
}
