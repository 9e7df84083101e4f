// Stands in for an Android WebAuthn authenticator library: a credential named by its id.
package duo.labs.webauthn.models;

import java.util.List;

public class PublicKeyCredentialDescriptor {
    public String type;
    public byte[] id;
    public List<String> transports;

    public PublicKeyCredentialDescriptor(String type, byte[] id, List<String> transports) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }
}
