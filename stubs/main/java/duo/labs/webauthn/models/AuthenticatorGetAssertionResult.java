// Stands in for an Android WebAuthn authenticator library: a signed assertion.
package duo.labs.webauthn.models;

public class AuthenticatorGetAssertionResult {
    public byte[] selectedCredentialId;
    public byte[] authenticatorData;
    /** ES256 (DER) signature over authenticatorData || clientDataHash. */
    public byte[] signature;
    public byte[] selectedCredentialUserHandle;

    public AuthenticatorGetAssertionResult(byte[] selectedCredentialId, byte[] authenticatorData,
                                           byte[] signature, byte[] selectedCredentialUserHandle) {
        this.selectedCredentialId = selectedCredentialId;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.selectedCredentialUserHandle = selectedCredentialUserHandle;
    }
}
