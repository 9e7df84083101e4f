// Stands in for an Android WebAuthn authenticator library: an authenticator operation that failed.
package duo.labs.webauthn.exceptions;

public class VirgilException extends Exception {
    public VirgilException(String message) {
        super(message);
    }

    public VirgilException(String message, Throwable cause) {
        super(message, cause);
    }
}
