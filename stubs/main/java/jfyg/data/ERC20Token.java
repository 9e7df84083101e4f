// Stands in for an Etherscan API client library: one entry of an account's token transfer list
// (module=account&action=tokentx).
package jfyg.data;

import com.google.gson.annotations.SerializedName;

public class ERC20Token {
    private String hash;
    private String timeStamp;
    @SerializedName("from")
    private String transactionFrom;
    @SerializedName("to")
    private String transactionTo;
    private String value;
    private String tokenSymbol;

    public String getHash() {
        return hash;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTransactionFrom() {
        return transactionFrom;
    }

    public String getTransactionTo() {
        return transactionTo;
    }

    /** Value in the token's smallest unit. */
    public String getValue() {
        return value;
    }

    public String getTokenSymbol() {
        return tokenSymbol;
    }
}
