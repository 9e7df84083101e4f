// Stands in for an Android WebAuthn authenticator library: the input of authenticatorGetAssertion.
package duo.labs.webauthn.models;

import java.util.List;

public class AuthenticatorGetAssertionOptions {
    public String rpId;
    public byte[] clientDataHash;
    public List<PublicKeyCredentialDescriptor> allowCredentialDescriptorList;
    public boolean requireUserVerification;
}
