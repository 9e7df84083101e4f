// Stands in for an Android WebAuthn authenticator library: the attestation object of a new credential
// ("none" attestation: the authenticator data alone).
package duo.labs.webauthn.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import duo.labs.webauthn.exceptions.VirgilException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttestationObject {
    private final byte[] authData;

    public AttestationObject(byte[] authData) {
        this.authData = authData;
    }

    public byte[] asCBOR() throws VirgilException {
        Map<String, Object> attObj = new LinkedHashMap<>();
        attObj.put("fmt", "none");
        attObj.put("attStmt", new HashMap<String, Object>());
        attObj.put("authData", authData);
        try {
            return new ObjectMapper(new CBORFactory()).writeValueAsBytes(attObj);
        } catch (IOException e) {
            throw new VirgilException("Couldn't encode the attestation object", e);
        }
    }
}
