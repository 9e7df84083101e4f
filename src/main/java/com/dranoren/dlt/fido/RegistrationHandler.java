/*
 * FidoAuth calls onBeginSuccess, then onCompleteStarted with the pending call; authenticator
 * errors go to the biometrics or timeout method, other errors to onFailure.
 */
package com.dranoren.dlt.fido;

import duo.labs.webauthn.exceptions.NoBiometricsError;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;

import java.util.concurrent.TimeoutException;

import okhttp3.Call;

/**
 * Steps of a FIDO registration; the credentials come back through onListCredentials.
 */
interface RegistrationHandler extends ListKeysCallback {

    void onBeginSuccess(AuthenticatorMakeCredentialOptions options);

    void onCompleteStarted(Call request);

    void onNoBiometricsError(NoBiometricsError e);

    void onTimeoutError(TimeoutException e);
}
