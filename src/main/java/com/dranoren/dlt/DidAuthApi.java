/*
 * Holds one Gson for all API helpers, built with HTML escaping off so characters such as < and =
 * stay literal in the JSON.
 */
package com.dranoren.dlt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson shared by the DID-auth API helpers.
 */
public class DidAuthApi {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static Gson getGson() {
        return gson;
    }
}
