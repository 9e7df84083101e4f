/*
 * Replaces the app under Robolectric so that every test runs against replacement servers on this
 * machine. The replacement servers are held in statics and started once, then shared by every
 * later test in the JVM. onCreate clears the statics a previous test left behind, saves a server
 * setting that maps each real address to its replacement, and only then runs BaseApplication's own
 * start through Host.install. The static helpers below are used by the tests: they start the app
 * past the beta notice, wait for the wallet and API objects the app builds, and read or write the
 * Horizon and Ethereum replacements directly.
 */
package com.dranoren.digitalwallet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.activity.BetaActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.api.RewardsPublicKeyResponse;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.db.PayDatabase;
import com.dranoren.digitalwallet.fragment.AssetListFragmentOps;
import com.dranoren.dlt.SharedPrefs;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.stellar.sdk.Asset;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Server;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;
import org.stellar.sdk.responses.AccountResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.api.ApiServer;
import stubs.eth.EthServer;
import stubs.grpc.StorageServer;
import stubs.horizon.HorizonServer;
import stubs.s3.S3Server;

/**
 * The app as the host starts it under Robolectric (picked for every test by its name): the
 * servers' replacements running on this machine and the setting that points the app at them, the
 * key app installed, then BaseApplication's own start.
 */
public class TestBaseApplication extends BaseApplication {
    public static final String CLEAR_TOKEN = "0x410af23334e26aa13c1f3e630bae006bdd313264";
    public static final String GALA_TOKEN = "0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA";
    /**
     * The wallet name that WalletCache and the shop intents use to look up the Digital World
     * wallet.
     */
    public static final String DW_WALLET = "Digital World Wallet";
    /**
     * The network passphrase of the Digital World ledger; it selects that ledger's URL on the
     * Horizon replacement and signs the payments sent by pay.
     */
    public static final String DW_PASSPHRASE = "Digital World Network ; June 2021";
    /** The Digital World organisation's issuer (R.raw.stellar_orgs). */
    public static final String DW_ISSUER = "GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2";

    /**
     * These stay null until the first startServers, and are then kept for every test in this JVM,
     * so ledger accounts and balances can carry over between tests.
     */
    public static HorizonServer horizon;
    public static ApiServer api;
    public static EthServer eth;
    public static EthServer bsc;
    public static S3Server s3;
    public static StorageServer storage;

    /**
     * It is synchronized and returns early once horizon is set, so the servers are started only
     * once however many applications are created.
     */
    private static synchronized void startServers() throws IOException {
        if (horizon != null) {
            return;
        }
        horizon = HorizonServer.start();
        // The API replacement creates accounts and looks up transaction envelopes through the
        // Horizon replacement, so both views of the ledger stay the same.
        api = ApiServer.start((account, balance) -> horizon.createAccount(account, balance), hash -> horizon.envelope(hash));
        eth = new EthServer(1).start();
        eth.addToken(CLEAR_TOKEN, "CLEAR Token", "CLEAR", 18);
        eth.addToken(GALA_TOKEN, "Gala", "GALA", 8);
        bsc = new EthServer(56).start();
        s3 = new S3Server().start();
        // The storage replacement is built on the S3 replacement, so S3 has to be started first.
        storage = new StorageServer(s3).start();
    }

    @Override
    public void onCreate() {
        // A new process: the app's static instance, wallets, screens' clients and database and the
        // file providers' paths are not the previous test's.
        ReflectionHelpers.setStaticField(BaseApplication.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(WalletCache.class, "cryptoCache")).clear();
        // Cached wallets and clients are cleared here, so a test never reuses an account set up by
        // the previous test's app.
        ReflectionHelpers.setStaticField(WalletCache.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Wallet.class, "cachedWallets", null);
        ReflectionHelpers.setStaticField(PayDatabase.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(AssetListFragmentOps.class, "crypto", null);
        ReflectionHelpers.setStaticField(AssetListFragmentOps.class, "cryptoDW", null);
        BaseActivity.crypto = null;
        BaseActivity.contactWallet = null;
        // Nor is the snackbar queue, a static of the Material library: a previous test's snackbar
        // would hold back this one's.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // onCreate cannot throw a checked exception, so a server that fails to start is rethrown
        // unchecked and the test fails at application start.
        try {
            startServers();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The Digital World, testnet and public Stellar networks are separate ledgers on one
        // Horizon replacement, each reached through the URL for its passphrase.
        point("https://horizon.wallet-network.example", horizon.url(DW_PASSPHRASE));
        point("https://horizon-testnet.stellar.org", horizon.url());
        point("https://horizon.stellar.org", horizon.url(Network.PUBLIC.getNetworkPassphrase()));
        point("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", eth.url());
        // The explorer API lives under the same Ethereum replacement, at its URL followed by
        // "api".
        point("https://api.etherscan.io/api", eth.url() + "api");
        point("https://bsc-dataseed1.binance.org:443", bsc.url());
        // Each of the app's home, demo and CLEAR server settings points to the one API
        // replacement.
        point(getString(R.string.defaultHomeServer), api.url());
        point(getString(R.string.demoServer), api.url());
        point(getString(com.dranoren.dlt.R.string.defaultClearServer), api.url());
        point("s3.us-west-2.amazonaws.com", s3.url());
        point("localhost:9200", storage.address());
        point("https://icons.example", api.url());
        // The providers that the libraries' manifests add to the app's.
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        // The base start runs last, after the statics are cleared and every server setting is
        // saved.
        Host.install(this, super::onCreate);
    }

    /**
     * Saves the replacement under the key "settings/server/" followed by the real address; for
     * example, the testnet Horizon address maps to horizon.url().
     */
    private void point(String address, String replacement) {
        SharedPrefs.getInstance(this).saveValue("settings/server/" + address, replacement);
    }

    /** Starts the app from its launcher and goes past the beta notice; returns the screen reached. */
    public static Activity startAtDashboard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Host.launch(SplashActivity.class, launch);
        if (screen instanceof BetaActivity) {
            screen.findViewById(R.id.rlContinueButton).performClick();
            screen = Host.settle();
        }
        return screen;
    }

    /** The Digital World wallet's client, once the app has made it. */
    public static StellarClient dwWallet() {
        // The app builds the client in the background, so this polls with a limit of 10000 and
        // then reads the client the wait found.
        Host.runUntil(() -> WalletCache.getCachedClient(DW_WALLET) != null, 10000);
        return WalletCache.getCachedClient(DW_WALLET);
    }

    /** The asset's screen as its Dashboard row (a savings row: savings) opens it. */
    public static Activity openShop(String issuer, String code, boolean savings) {
        return Host.launch(ShopActivity.class, ShopActivity.createShopTransition(
                RuntimeEnvironment.getApplication(), DW_WALLET, issuer, code, savings));
    }

    /** The row of the asset list whose asset name starts with the code, or null. */
    public static View assetRow(Activity screen, int list, String code) {
        RecyclerView rv = screen.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.lblAssetName);
            if (name.getText().toString().startsWith(code + " ")) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** The Digital World ledger on the Horizon replacement. */
    public static Server ledger() {
        // A new Server is built on every call, pointed at the Digital World URL of the
        // replacement.
        return new Server(horizon.url(DW_PASSPHRASE));
    }

    /** Creates the account on the ledger unless it is there already. */
    public static void ensureAccount(String accountId) {
        // The replacement refuses an existing account with IllegalStateException, which is taken
        // to mean the account is already there. New accounts start with 10 lumens.
        try {
            horizon.createAccount(accountId, "10");
        } catch (IllegalStateException e) {
            // already on the ledger
        }
    }

    /** The account's balance of the asset code (NATIVE for lumens), null without a trust line. */
    public static BigDecimal balance(String accountId, String code) throws IOException {
        // A lumen balance has no asset code, so it compares as "NATIVE". The first balance whose
        // code matches is returned.
        for (AccountResponse.Balance b : ledger().accounts().account(accountId).getBalances()) {
            if (code.equals(b.getAssetCode().orElse("NATIVE"))) {
                return new BigDecimal(b.getBalance());
            }
        }
        return null;
    }

    /** Another party pays on the ledger, signing and submitting on its own; returns the hash. */
    public static String pay(KeyPair from, String to, String asset, String amount) throws Exception {
        // The payer's account is loaded to get its current sequence number. The asset string takes
        // the form "CODE:ISSUER", as the tests pass it, and the fee and timeout are fixed at 100
        // and 60.
        Transaction tx = new TransactionBuilder(ledger().accounts().account(from.getAccountId()), new Network(DW_PASSPHRASE))
                .addOperation(new PaymentOperation.Builder(to, Asset.create(asset), amount).build())
                .setBaseFee(100).setTimeout(60).build();
        tx.sign(from);
        // A refused payment throws, so a test never goes on with a hash that is not on the ledger.
        if (!ledger().submitTransaction(tx).isSuccess()) {
            throw new IllegalStateException("payment refused");
        }
        return tx.hashHex();
    }

    /** The app's Ethereum address once its API is up, funded as fundEth does. */
    public static String fundedEthWallet() {
        // The address is read only after the API exists, so the wallet's keys are set up by then.
        Host.runUntil(() -> getInstance().getApi() != null, 10000);
        String address = new ERC20Token().getCredentials(RuntimeEnvironment.getApplication()).getAddress();
        fundEth(address);
        return address;
    }

    /** The wallet key the API has linked to the rewards account. */
    public static String rewardsKey(String member) {
        // The reply arrives in a callback, so it is held in an AtomicReference that the polling
        // loop below reads.
        AtomicReference<RewardsPublicKeyResponse> linked = new AtomicReference<>();
        getInstance().getApi().getRewardsPublicKey(member, r -> {
            linked.set(r);
            return null;
        });
        Host.runUntil(() -> linked.get() != null, 10000);
        return linked.get().getPublicKey();
    }

    /** Puts ether and both tokens on an address of the replacement chain. */
    public static void fundEth(String address) {
        // The address gets 10^18 base units of ether, 10^20 units of CLEAR and 10^10 units of
        // GALA.
        eth.fund(address, BigInteger.TEN.pow(18));
        eth.fundToken(CLEAR_TOKEN, address, BigInteger.TEN.pow(20));
        eth.fundToken(GALA_TOKEN, address, BigInteger.TEN.pow(10));
    }
}
