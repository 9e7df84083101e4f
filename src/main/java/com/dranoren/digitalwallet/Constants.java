/*
 * Holds app-wide constant values: network and wallet labels, asset codes, issuer account IDs,
 * intent extra and preference keys, Android request codes, and two lookup tables that turn Stellar
 * SDK operation result codes into string resource IDs for user-facing error messages. Static
 * initializer blocks fill both tables when the class is first initialized, so any read of them
 * through this class sees the full mapping. A result code with no entry, such as a success code,
 * makes a map lookup return null, so callers must handle that case.
 */
package com.dranoren.digitalwallet;

import java.util.HashMap;
import java.util.Map;

import org.stellar.sdk.xdr.CreateAccountResultCode;
import org.stellar.sdk.xdr.PaymentResultCode;

import static org.stellar.sdk.xdr.CreateAccountResultCode.CREATE_ACCOUNT_ALREADY_EXIST;
import static org.stellar.sdk.xdr.CreateAccountResultCode.CREATE_ACCOUNT_LOW_RESERVE;
import static org.stellar.sdk.xdr.CreateAccountResultCode.CREATE_ACCOUNT_MALFORMED;
import static org.stellar.sdk.xdr.CreateAccountResultCode.CREATE_ACCOUNT_UNDERFUNDED;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_LINE_FULL;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_MALFORMED;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_NOT_AUTHORIZED;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_NO_DESTINATION;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_NO_ISSUER;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_NO_TRUST;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_SRC_NOT_AUTHORIZED;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_SRC_NO_TRUST;
import static org.stellar.sdk.xdr.PaymentResultCode.PAYMENT_UNDERFUNDED;

public class Constants {
    /**
     * A Stellar network passphrase is part of what a transaction signature covers, so if this
     * value is used as one, it must match the target network's passphrase character for character.
     */
    public static final String DIGITAL_WORLD_PASSPHRASE = "Digital World Network ; June 2021";
    public static final String DIGITAL_WORLD_WALLET_NAME = "Digital World Wallet";
    public static final String KEY_WALLET_TYPE = "key_wallet_type";
    public static final String DEFAULT_WALLET_NAME = "Default Wallet";
    public static final String NATIVE_ASSET_CODE = "XLM";
    public static final String CLEAR_ASSET_CODE = "CLEAR";
    /**
     * Stellar-style account IDs used as asset issuers; an asset on Stellar is identified by its
     * code together with its issuer, so changing either value makes the app refer to a different
     * asset.
     */
    public static final String DW_TESTNET_ISSUER = "GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2";
    public static final String DW_MAINNET_ISSUER = "GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2";
    public static final String CLEAR_VISA_CODE = "CLEARVISA";
    public static final String CLEAR_VISA_CARD = "CLEAR:VISA";
    public static final String CLEAR_MAINNET_ISSUER = "GB6ROSEWBGPBTW5KKHDNG2PZD6GZUYCAU2ATBVWCYPJFNVQ2CFLBBSII";
    /**
     * Kept as decimal strings rather than numbers, so they can be passed directly to APIs that
     * take amount strings; a caller that needs arithmetic on them has to parse them first.
     */
    public static final String MAX_ASSET_LIMIT = "922337203685";
    public static final String MAX_CLEAR_EXIST = "102400000000";
    public static final String CLEAR_TOKEN_ASSET_CODE = "CLEAR Token";
    public static final String CLEAR_TOKEN_SYMBOL = "CLEAR";
    /**
     * Hex contract addresses with a 0x prefix, kept as strings exactly as written, including their
     * letter case.
     */
    public static final String CLEAR_TOKEN_CONTRACT_ADDRESS = "0x410af23334e26aa13c1f3e630bae006bdd313264";
    public static final String CLEAR_TOKEN_ROPSTEN_CONTRACT_ADDRESS = "0x281A173C4D8fB7724c271201c1E257227EF482Af";
    public static final String GALA_CONTRACT_ADDRESS = "0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA";
    public static final String CLEAR_TRANSFER_ACCOUNT = "GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO";

    /**
     * Wallet types are plain ints 1 through 8, each distinct. They are not an enum, so code that
     * switches on them must handle any int it is given, and reusing a number for a new type would
     * make the two indistinguishable.
     */
    public static final int WALLET_TYPE_DIGITAL_WORLD = 1;
    public static final int WALLET_TYPE_STELLAR = 2;
    public static final int WALLET_TYPE_ETHEREUM = 3;
    public static final int WALLET_TYPE_BITCOIN = 4;
    public static final int WALLET_TYPE_RIPPLE = 5;
    public static final int WALLET_TYPE_SOLANA = 6;
    public static final int WALLET_TYPE_CARDANO = 7;
    public static final int WALLET_TYPE_BNB = 8;

    public static final String BTC_ASSET_CODE = "BTC";
    public static final String ETH_ASSET_CODE = "ETH";
    public static final String XRP_ASSET_CODE = "XRP";
    public static final String ADA_ASSET_CODE = "ADA";
    public static final String DOT_ASSET_CODE = "DOT";
    public static final String DOGE_ASSET_CODE = "DOGE";
    public static final String BCH_ASSET_CODE = "BCH";
    public static final String LINK_ASSET_CODE = "LINK";
    public static final String UNI_ASSET_CODE = "UNI";
    /**
     * Holds the same value as NATIVE_ASSET_CODE, so either name compares equal against the native
     * asset code.
     */
    public static final String XLM_ASSET_CODE = "XLM";
    public static final String BNB_ASSET_CODE = "BNB";

    public static final String DIGITAL_WALLET_PACKAGE_NAME = "com.dranoren.digitalwallet";
    public static final String REQUESTING_ACCOUNT_ID_KEY = "chargeRequestingAccountId";
    public static final String REQUEST_AMOUNT_KEY = "chargeRequestAmount";
    public static final String REQUEST_DATE_KEY = "chargeRequestDate";
    public static final String REQUEST_CODE_KEY = "chargeRequestAssetCode";
    public static final String REQUEST_ISSUER_KEY = "chargeRequestIssuer";
    public static final String GOERLI_INFURA_URI = "https://goerli.infura.io/v3/YOUR_INFURA_PROJECT_ID";
    public static final String RINKEBY_INRFURA_URI = "https://rinkeby.infura.io/v3/YOUR_INFURA_PROJECT_ID";
    public static final String MAINNET_INFURA_URI = "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID";
    public static final long BALANCE_UPDATE_TIME_INTERVAL = 15L;
    public static final String SAVINGS_BALANCES_TIME_PREF = "ETH_BALANCE_TIME_PREF";
    public static final String IS_DEMO_PREFS_KEY = "settings/value/server";
    public static final String CLEAR_LIFE_PACKAGE_NAME = "com.dranoren.clearlife";
    public static final String CLEAR_APPS_PACKAGE_NAME = "com.dranoren.marketplace";
    public static final String DIGITAL_LIFE_PACKAGE_NAME = "com.dranoren.digitallife";
    public static final String INTENT_PACKAGE_NAME = "INTENT_PACKAGE_NAME";
    public static final String STRING_REPO= "STRING_REPO";
    public static final String ACCOUNT_EXTRA = "clearunited/account";
    public static final String CHALLENGE_EXTRA = "clearunited/challenge";
    public static final String KYC_INFO_EXTRA = "kycInfo";
    public static final String NOTIFICATION_KIND_EXTRA = "kind";
    public static final String NOTIFICATION_BODY_EXTRA = "body";
    public static final String KYC_STATUS_PREFS_KEY = "kyc/started";
    /**
     * Android hands back a request code like this in its result callback; it must differ from the
     * activity's other request codes, such as CAMERA_PERMISSION_REQUEST_CODE, so the callback can
     * tell the replies apart.
     */
    public static final int CONTACT_LIST_REQUEST_CODE = 765;
    public static final String CLEARDID_CONTACTS_PACKAGE_NAME = "com.dranoren.clearnames";
    public static final String CLEARDID_CONTACTS_PICKER_CLASS = "com.dranoren.clearnames.activities.InsertOrEditContactActivity";
    public static final char SEPARATOR = ' ';
    public static final String GALA_ASSET_CODE = "GALA";
    public static final String REBIND_TOKENS_TASK = "crypto/rebind";
    public static final String DW_NATIVE_ASSET_CODE = "NATIVE";
    public static final int GOERLI_CHAIN_ID = 5;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 102;

    /**
     * Five blocks of four characters add up to 20, which matches DEFAULT_MAX_LENGTH; changing
     * either value without the other breaks that match.
     */
    public static final int[] DEFAULT_BLOCK_LENGTHS = new int[]{4, 4, 4, 4, 4};
    public static final int DEFAULT_MAX_LENGTH = 20;

    /**
     * Maps each listed payment failure result code to the resource ID of its message. Only the
     * nine codes put in the block below have entries; get on any other code returns null.
     */
    public static final Map<PaymentResultCode, Integer> errorMessages = new HashMap<> ();

    static {
        // The JVM runs this block once, during class initialization, after the map field above has
        // been assigned, so the map is filled before any outside code can read it through this
        // class.
        errorMessages.put (PAYMENT_MALFORMED, R.string.paymentErrorMalformed);
        errorMessages.put (PAYMENT_UNDERFUNDED, R.string.paymentErrorUnderfunded);
        errorMessages.put (PAYMENT_SRC_NO_TRUST, R.string.paymentErrorSrcNoTrust);
        errorMessages.put (PAYMENT_SRC_NOT_AUTHORIZED, R.string.paymentErrorSrcNoAuth);
        errorMessages.put (PAYMENT_NO_DESTINATION, R.string.paymentErrorNoDest);
        errorMessages.put (PAYMENT_NO_TRUST, R.string.paymentErrorNoTrust);
        errorMessages.put (PAYMENT_NOT_AUTHORIZED, R.string.paymentErrorNoAuth);
        errorMessages.put (PAYMENT_LINE_FULL, R.string.paymentErrorLineFull);
        errorMessages.put (PAYMENT_NO_ISSUER, R.string.paymentErrorNoIssuer);
    }

    /**
     * Same scheme as errorMessages, but for the outcomes of a create-account operation. Only the
     * four failure codes below are mapped, so get on any other code returns null.
     */
    public static final Map<CreateAccountResultCode, Integer> createAccountErrorMessages = new HashMap<> ();

    static {
        createAccountErrorMessages.put (CREATE_ACCOUNT_MALFORMED, R.string.createAccountErrorMalformed);
        createAccountErrorMessages.put (CREATE_ACCOUNT_UNDERFUNDED, R.string.createAccountErrorUnderfunded);
        createAccountErrorMessages.put (CREATE_ACCOUNT_LOW_RESERVE, R.string.createAccountErrorLowReserve);
        createAccountErrorMessages.put (CREATE_ACCOUNT_ALREADY_EXIST, R.string.createAccountErrorAlreadyExists);
    }
}
