// Stands in for an Etherscan API client library: one entry of an account's transaction list
// (module=account&action=txlist).
package jfyg.data;

import com.google.gson.annotations.SerializedName;

public class Tx {
    private String hash;
    private String timeStamp;
    @SerializedName("from")
    private String transactionFrom;
    @SerializedName("to")
    private String transactionTo;
    private String value;
    private String isError;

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

    /** Value in wei. */
    public String getValue() {
        return value;
    }

    /** "0" for a successful transaction, "1" for a failed one. */
    public String isError() {
        return isError;
    }
}
