// Stands in for an Etherscan API client library: an account's transaction and token transfer
// lists, fetched from the API at ApiKey's address.
package jfyg.data.account;

import com.dranoren.dlt.KeyClientApplication;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import jfyg.ApiKey;
import jfyg.data.ERC20Token;
import jfyg.data.Tx;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AccountsApi {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public Single<List<Tx>> getTransactions(String address) {
        return Single.fromCallable(() -> fetch("txlist", address, new TypeToken<List<Tx>>() {}.getType()));
    }

    public Single<List<ERC20Token>> getERC20Tokens(String address) {
        return Single.fromCallable(() -> fetch("tokentx", address, new TypeToken<List<ERC20Token>>() {}.getType()));
    }

    /**
     * The API answers {"status","message","result"}: result is the list, or an error text when the
     * request was refused ("No transactions found" comes with an empty list).
     */
    private <T> List<T> fetch(String action, String address, Type listType) throws IOException {
        ApiKey settings = ApiKey.Companion.getTakeOff();
        // The request goes to the address SharedPrefs.server gives for the app, with ApiKey's
        // address passed in, rather than straight to ApiKey's address; the library itself cannot
        // read the app's settings.
        HttpUrl url = HttpUrl.get(SharedPrefs.server(KeyClientApplication.getInstance(), settings.getBaseUrl())).newBuilder()
                .addQueryParameter("module", "account")
                .addQueryParameter("action", action)
                .addQueryParameter("address", address)
                .addQueryParameter("startblock", "0")
                .addQueryParameter("endblock", "99999999")
                .addQueryParameter("sort", "asc")
                .addQueryParameter("apikey", settings.getApiKey())
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url.host());
            }
            JsonObject body = gson.fromJson(response.body().string(), JsonObject.class);
            JsonElement result = body.get("result");
            if (result == null || !result.isJsonArray()) {
                throw new IOException(result != null && result.isJsonPrimitive() ? result.getAsString() : String.valueOf(body.get("message")));
            }
            return gson.fromJson(result, listType);
        }
    }
}
