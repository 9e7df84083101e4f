// Stands in for an Android WebAuthn authenticator library: the attestation object of a new credential
// ("none" attestation: the authenticator data alone).
package duo.labs.webauthn.models;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import duo.labs.webauthn.exceptions.VirgilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AttestationObject {
    private final byte[] authData;

    public AttestationObject(byte[] authData) {
        this.authData = authData;
    }

    /** {"fmt": "none", "attStmt": {}, "authData": authData}, in definite-length CBOR. */
    public byte[] asCBOR() throws VirgilException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CBORGenerator gen = new CBORFactory().createGenerator(out)) {
            gen.writeStartObject(3);
            gen.writeStringField("fmt", "none");
            gen.writeFieldName("attStmt");
            gen.writeStartObject(0);
            gen.writeEndObject();
            gen.writeFieldName("authData");
            gen.writeBinary(authData);
            gen.writeEndObject();
        } catch (IOException e) {
            throw new VirgilException("Couldn't encode the attestation object", e);
        }
        return out.toByteArray();
    }
}
