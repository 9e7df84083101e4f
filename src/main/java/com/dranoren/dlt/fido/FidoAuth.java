/*
 * Drives FIDO registration and authentication in two steps each. The begin methods store the
 * signing keys and handler, send the begin request, and keep the server's challenge when it
 * answers. The complete methods then use that state: the handler signs as the authenticator, and
 * the result goes back to the server with the same keys and challenge. Because this state lives in
 * fields, a begin must precede its complete, and one ceremony runs at a time per instance.
 */
package com.dranoren.dlt.fido;

import android.content.Context;
import android.util.Log;

import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.DidKeys;

import duo.labs.webauthn.Authenticator;
import duo.labs.webauthn.exceptions.NoBiometricsError;
import duo.labs.webauthn.models.AttestationObject;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorGetAssertionResult;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;
import duo.labs.webauthn.models.NotificationExtras;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import okhttp3.Call;

/**
 * Runs the FIDO ceremonies against the server through AuthApi: begin at the server, let the
 * handler's authenticator make the credential or assertion, then complete at the server.
 */
public class FidoAuth {
    private static final String TAG = "FidoAuth";

    private final AuthApi api;
    private final String masterDid;
    private DidKeys signingKeys;
    /**
     * Set by either begin callback and read by the matching complete step; a later begin replaces
     * it.
     */
    private String challenge;
    private RegistrationHandler registrationHandler;
    private AuthenticationHandler authenticationHandler;
    /**
     * Saved by authenticateBegin and handed to onAuthenticateComplete once the server lists the
     * credentials.
     */
    private DecryptedMqttMessage message;
    private Function<DecryptedMqttMessage, Void> onAuthenticateComplete;

    public FidoAuth(Context context, String server, String did) {
        this.api = new AuthApi(context, server, did);
        this.masterDid = did;
    }

    public String getMasterDid() {
        return masterDid;
    }

    public void registerBegin(DidKeys signingKeys, RegistrationHandler handler) throws Exception {
        // Stored before the request so that registerComplete can use them after the handler
        // receives the options.
        this.signingKeys = signingKeys;
        this.registrationHandler = handler;
        api.apiRegisterBegin(signingKeys, new RegisterBeginCallback() {
            @Override
            public void onSuccess(AuthenticatorMakeCredentialOptions options, String challenge) {
                // Kept for registerComplete, which must send the challenge the server issued.
                FidoAuth.this.challenge = challenge;
                handler.onBeginSuccess(options);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handler.onFailure(call, e);
            }
        });
    }

    /**
     * The handler is the authenticator that makes the credential.
     */
    public void registerComplete(AuthenticatorMakeCredentialOptions options) {
        try {
            // The handler must also implement Authenticator; if it does not, the
            // ClassCastException lands in the catch and reaches onFailure.
            AttestationObject attestation = ((Authenticator) registrationHandler).makeCredential(options);
            // The handler gets the pending call; the registered credentials arrive later through
            // its onListCredentials.
            registrationHandler.onCompleteStarted(
                    api.apiRegisterComplete(signingKeys, challenge, attestation, registrationHandler));
        } catch (Exception e) {
            // Each authenticator error has its own handler method; other errors go to onFailure
            // with a null call, as no HTTP call failed.
            if (e instanceof NoBiometricsError) {
                registrationHandler.onNoBiometricsError((NoBiometricsError) e);
            } else if (e instanceof TimeoutException) {
                registrationHandler.onTimeoutError((TimeoutException) e);
            } else {
                registrationHandler.onFailure(null, e);
            }
        }
    }

    /**
     * The notification's method, message id and title go to the server with the request.
     */
    public void authenticateBegin(DidKeys signingKeys, AuthenticationHandler handler, DecryptedMqttMessage message,
                                  Function<DecryptedMqttMessage, Void> onAuthenticateComplete) throws Exception {
        this.signingKeys = signingKeys;
        this.authenticationHandler = handler;
        this.message = message;
        this.onAuthenticateComplete = onAuthenticateComplete;
        NotificationExtras extras = null;
        if (message != null) {
            Map<String, Object> payload = message.getDecryptedPayload();
            // String.valueOf turns a missing entry into the text "null" rather than throwing.
            extras = new NotificationExtras(String.valueOf(payload.get("method")),
                    String.valueOf(payload.get("message_id")), String.valueOf(payload.get("title")));
        }
        api.apiAuthenticateBegin(signingKeys, extras, new AuthenticateBeginCallback() {
            @Override
            public void onSuccess(AuthenticatorGetAssertionOptions options, String challenge) {
                FidoAuth.this.challenge = challenge;
                handler.onAuthBeginSuccess(options);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handler.onFailure(call, e);
            }
        });
    }

    /**
     * The handler is the authenticator that signs the assertion.
     */
    public void authenticateComplete(AuthenticatorGetAssertionOptions options) {
        try {
            // Same cast as in registerComplete: the handler must be an Authenticator.
            AuthenticatorGetAssertionResult result = ((Authenticator) authenticationHandler).getAssertion(options);
            authenticationHandler.onAuthCompleteStarted(api.apiAuthenticateComplete(signingKeys, challenge, result,
                    new ListKeysCallback() {
                        @Override
                        public void onListCredentials(String source, List<Credential> credentials) {
                            authenticationHandler.onListCredentials(source, credentials);
                            // Runs after the handler has seen the credentials, with the message
                            // from authenticateBegin, which may be null.
                            if (onAuthenticateComplete != null) {
                                onAuthenticateComplete.apply(message);
                            }
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {
                            authenticationHandler.onFailure(call, e);
                        }
                    }));
        } catch (Exception e) {
            // Errors from the cast or the assertion land here and reach the handler with a null
            // call.
            Log.e(TAG, "Error completing FIDO authentication.", e);
            authenticationHandler.onFailure(null, e);
        }
    }
}
