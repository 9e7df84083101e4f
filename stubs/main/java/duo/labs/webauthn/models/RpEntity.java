// Stands in for an Android WebAuthn authenticator library: the relying party a credential is made for.
package duo.labs.webauthn.models;

public class RpEntity {
    public String id;
    public String name;
}
