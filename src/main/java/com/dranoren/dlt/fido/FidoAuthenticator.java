/*
 * Connects an Android activity to a FIDO server through FidoAuth, and serves as both the
 * authentication and the registration handler that FidoAuth calls back. The constructor picks the
 * server: the demo server string from resources when isDemo is set, otherwise homeServer. It then
 * starts registration if SharedPrefs has no credentials stored for this DID, server and mode.
 * Success on registration begin is forwarded to registerComplete, and a credential list reported
 * with source registerComplete is saved under a key built from fidoAuth.getMasterDid().
 * authenticate starts a begin/complete exchange whose begin success forwards its options to
 * authenticateComplete, and most other callbacks only log.
 */
package com.dranoren.dlt.fido;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.R;
import com.dranoren.dlt.SharedPrefs;

import duo.labs.webauthn.Authenticator;
import duo.labs.webauthn.exceptions.NoBiometricsError;
import duo.labs.webauthn.exceptions.VirgilException;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import okhttp3.Call;

public class FidoAuthenticator extends Authenticator implements AuthenticationHandler, RegistrationHandler {
    private static final String TAG = "FidoAuthenticator";
    /**
     * The format arguments are a mode letter, the DID and the server, so demo and production
     * credentials for one DID and server are kept under separate keys.
     */
    private static final String FIDO_CREDENTIALS_PREF_KEY = "fido%s/%s/%s";

    private final Context context;
    private final FidoAuth fidoAuth;
    private final DidKeys signingKeys;
    private final String homeServer;
    private final boolean isDemo;

    public FidoAuthenticator(FragmentActivity context, DidKeys signingKeys, String homeServer,
                             boolean testMode, boolean isInsideTee, boolean isDemo) throws VirgilException {
        super(context, testMode, isInsideTee);
        this.context = context;
        this.signingKeys = signingKeys;
        this.homeServer = homeServer;
        this.isDemo = isDemo;

        // Demo mode talks to the resource server, but homeServer is still kept and used in the
        // credential key.
        if (isDemo) {
            this.fidoAuth = new FidoAuth(context, context.getString(R.string.demoServer), signingKeys.getDid());
        } else {
            this.fidoAuth = new FidoAuth(context, homeServer, signingKeys.getDid());
        }

        // Register with the FIDO server if no credentials are stored locally yet.
        Set<String> registeredCredentials = getFidoCredentials(context.getApplicationContext(), signingKeys.getDid(), homeServer, isDemo);
        // A missing set and an empty set both trigger registration. A failure to start it is
        // logged, and construction still succeeds.
        if (registeredCredentials == null || registeredCredentials.size() == 0) {
            try {
                fidoAuth.registerBegin(signingKeys, this);
            } catch (Exception e) {
                Log.e(TAG, "Error initiating registration requst for FIDO.", e);
            }
        }
    }

    public void authenticate(DecryptedMqttMessage msg, Function<DecryptedMqttMessage, Void> onAuthenticateComplete) {
        try {
            fidoAuth.authenticateBegin(signingKeys, this, msg, onAuthenticateComplete);
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to begin authentication for FIDO message " + msg);
        }
    }

    @Override
    public void onAuthBeginSuccess(AuthenticatorGetAssertionOptions options) {
        fidoAuth.authenticateComplete(options);
    }

    @Override
    public void onAuthCompleteStarted(Call request) {
        Log.d(TAG, "API call for FIDO authentication has started.");
    }

    @Override
    public void onListCredentials(String source, List<Credential> result) {
        String msg = "";

        // The source string names the FidoAuth step that produced the list. Only registerComplete
        // stores the list, and an unrecognised source logs an empty message.
        switch (source) {
            case "getKeys":
                msg = "Got " + result.size() + " credentials registered at home server.";
                break;
            case "registerComplete":
                saveFidoCredentials(context, fidoAuth.getMasterDid(), result, homeServer, isDemo);
                msg = "FIDO credential registration complete.";
                break;
            case "authenticateComplete":
                msg = "FIDO credential authentication complete.";
                break;
        }

        Log.i(TAG, msg);
    }

    @Override
    public void onFailure(Call callingCall, Exception e) {
        Log.e(TAG, "Failure while trying to FIDO authenticate.", e);
    }

    private static String getFidoCredentialsPrefKey(String did, String server, boolean isDemo) {
        // Example: isDemo false, did "did:ex:1", server "srv" gives "fidop/did:ex:1/srv"; with
        // isDemo true the prefix is "fidod".
        return String.format(FIDO_CREDENTIALS_PREF_KEY, isDemo ? "d" : "p", did, server);
    }

    public static void saveFidoCredentials(Context context, String did, List<Credential> credentials, String server, boolean isDemo) {
        SharedPrefs.getInstance(context).saveSet(
                getFidoCredentialsPrefKey(did, server, isDemo),
                toCredentialStringSet(credentials)
        );
    }

    public static Set<String> getFidoCredentials(Context context, String did, String server, boolean isDemo) {
        String key = getFidoCredentialsPrefKey(did, server, isDemo);
        Set<String> result = SharedPrefs.getInstance(context).getSet(key);

        // The result is returned even when null, so callers must handle that case, as the
        // constructor does.
        if (result != null) {
            Log.d(TAG, String.format("Found %d credentials: %s", result.size(), result));
        }

        return result;
    }

    /**
     * One entry "<index>;<id>;<publicKey>" per credential; an empty list saves an empty set.
     */
    private static Set<String> toCredentialStringSet(List<Credential> credentials) {
        HashSet<String> result = new HashSet<String>();

        // Prefixing the list position keeps two credentials with the same id and key as separate
        // set entries.
        for (int x = 0; x < credentials.size(); x++) {
            result.add(x + ";" + credentials.get(x).id + ";" + credentials.get(x).publicKey);
        }

        return result;
    }

    @Override
    public void onBeginSuccess(AuthenticatorMakeCredentialOptions options) {
        Log.i(TAG, "onBeginSuccess for initial API server request.");
        // The server's creation options go straight to registerComplete. This class handles no
        // user interaction itself.
        fidoAuth.registerComplete(options);
    }

    @Override
    public void onCompleteStarted(Call request) {
        Log.d(TAG, "Initial API request for FIDO registration has started.");
    }

    @Override
    public void onNoBiometricsError(NoBiometricsError e) {
        Log.e(TAG, "No biometrics available for FIDO.", e);
    }

    @Override
    public void onTimeoutError(TimeoutException e) {
        Log.e(TAG, "Request for FIDO registration timed out.", e);
    }

}
