// Stands in for an Android WebAuthn authenticator library: the input of authenticatorMakeCredential.
package duo.labs.webauthn.models;

import android.util.Pair;

import java.util.List;

public class AuthenticatorMakeCredentialOptions {
    public byte[] clientDataHash;
    public RpEntity rpEntity;
    public UserEntity userEntity;
    public boolean requireUserVerification;
    /** (credential type, COSE algorithm id) pairs the relying party accepts. */
    public List<Pair<String, Long>> credTypesAndPubKeyAlgs;
    public List<PublicKeyCredentialDescriptor> excludeCredentialDescriptorList;
}
