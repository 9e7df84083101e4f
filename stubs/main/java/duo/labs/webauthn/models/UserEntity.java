// Stands in for an Android WebAuthn authenticator library: the user a credential is made for.
package duo.labs.webauthn.models;

public class UserEntity {
    public byte[] id;
    public String name;
    public String displayName;
}
