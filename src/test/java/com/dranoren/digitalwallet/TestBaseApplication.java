package com.dranoren.digitalwallet;

import androidx.core.content.FileProvider;

import com.dranoren.Host;
import com.dranoren.dlt.SharedPrefs;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.stellar.sdk.Network;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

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

    public static HorizonServer horizon;
    public static ApiServer api;
    public static EthServer eth;
    public static EthServer bsc;
    public static S3Server s3;
    public static StorageServer storage;

    private static synchronized void startServers() throws IOException {
        if (horizon != null) {
            return;
        }
        horizon = HorizonServer.start();
        api = ApiServer.start((account, balance) -> horizon.createAccount(account, balance), hash -> horizon.envelope(hash));
        eth = new EthServer(1).start();
        eth.addToken(CLEAR_TOKEN, "CLEAR Token", "CLEAR", 18);
        eth.addToken(GALA_TOKEN, "Gala", "GALA", 8);
        bsc = new EthServer(56).start();
        s3 = new S3Server().start();
        storage = new StorageServer(s3).start();
    }

    @Override
    public void onCreate() {
        // A new process: the app's static instance and the file providers' paths are not the previous test's.
        ReflectionHelpers.setStaticField(BaseApplication.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        try {
            startServers();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        point("https://horizon.wallet-network.example", horizon.url("Digital World Network ; June 2021"));
        point("https://horizon-testnet.stellar.org", horizon.url());
        point("https://horizon.stellar.org", horizon.url(Network.PUBLIC.getNetworkPassphrase()));
        point("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", eth.url());
        point("https://api.etherscan.io/api", eth.url() + "api");
        point("https://bsc-dataseed1.binance.org:443", bsc.url());
        point(getString(R.string.defaultHomeServer), api.url());
        point(getString(R.string.demoServer), api.url());
        point(getString(com.dranoren.dlt.R.string.defaultClearServer), api.url());
        point("s3.us-west-2.amazonaws.com", s3.url());
        point("localhost:9200", storage.address());
        point("https://icons.example", api.url());
        // The providers that the libraries' manifests add to the app's.
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        Host.install(this, super::onCreate);
    }

    private void point(String address, String replacement) {
        SharedPrefs.getInstance(this).saveValue("settings/server/" + address, replacement);
    }

    /** Puts ether and both tokens on an address of the replacement chain. */
    public static void fundEth(String address) {
        eth.fund(address, BigInteger.TEN.pow(18));
        eth.fundToken(CLEAR_TOKEN, address, BigInteger.TEN.pow(20));
        eth.fundToken(GALA_TOKEN, address, BigInteger.TEN.pow(10));
    }
}
