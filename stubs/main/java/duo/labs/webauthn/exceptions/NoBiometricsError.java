// Stands in for an Android WebAuthn authenticator library: user verification was asked for, but the device has no
// enrolled biometrics.
package duo.labs.webauthn.exceptions;

public class NoBiometricsError extends VirgilException {
    public NoBiometricsError(String message) {
        super(message);
    }
}
