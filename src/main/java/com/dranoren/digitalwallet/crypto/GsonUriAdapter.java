/*
 * Lets Gson store a Uri as a plain JSON string and rebuild it, so objects holding a Uri round-trip
 * through JSON.
 */
package com.dranoren.digitalwallet.crypto;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an android.net.Uri as its string form and parses it back.
 */
public class GsonUriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // The Uri's full string form is written, so deserialize can rebuild the same Uri from it.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Uri.parse does not check the string, so any JSON string gives a Uri.
        return Uri.parse(json.getAsString());
    }
}
