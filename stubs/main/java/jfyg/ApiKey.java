// Stands in for an Etherscan API client library: its global settings (API key and the API's
// address, Etherscan's main-net API).
package jfyg;

public class ApiKey {
    public static final Companion Companion = new Companion();

    private String apiKey = "";
    private final String baseUrl = "https://api.etherscan.io/api";

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public static final class Companion {
        private final ApiKey takeOff = new ApiKey();

        public ApiKey getTakeOff() {
            return takeOff;
        }
    }
}
