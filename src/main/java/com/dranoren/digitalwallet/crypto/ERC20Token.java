package com.dranoren.digitalwallet.crypto;

import android.content.Context;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.SharedPrefs;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.core.methods.response.Web3ClientVersion;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

/**
 * A class that receives and sends transactions for the ERC20 blockchain.
 */
public class ERC20Token {
    private static final String directoryName = "erc20";
    private final Web3j web3;
    private final boolean isTest;
    private static final String TAG = "ERC20Token";
    private int retryCredentials;
    public ERC20Token() {
        isTest = false;
        retryCredentials = 0;
        // All calls go through this single HTTP endpoint, so the network used is whichever one
        // this endpoint serves.
        web3 = Web3j.build(new HttpService(SharedPrefs.server(BaseApplication.getInstance(), "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID")));
        // Runs on every construction, so providers are checked again each time an instance is
        // built.
        setupBouncyCastle();
    }

    /**
     * Sends a transaction to the network.
     * @param fromCredentials Account to remove money from.
     * @param toAddress Address to send money to.
     * @param amountToSendInETH The amount of money that is being sent to the address (denoted in ETH).
     */
    public void sendEthTransaction(Credentials fromCredentials, String toAddress, double amountToSendInETH, Function<Boolean, Void> callback) {
        // Every exception, including failures in signing and encoding, reaches the callback as
        // false rather than propagating.
        try {
            // Get the next available nonce for the transaction.
            BigInteger nonce = getNonce(fromCredentials.getAddress());
            Log.d(TAG, "createCustomTransaction: nonce: " + nonce);
            // Get the amount of gas to use for the transaction.
            BigInteger gasPrice = ((EthGasPrice) web3.ethGasPrice().sendAsync().get()).getGasPrice();
            Log.d(TAG, "Gas price: " + gasPrice);

            // Initialize the gas limit.
            BigInteger gasLimit = BigInteger.valueOf(71_000L);
            Log.d(TAG, "Gas limit: " + gasLimit);

            // Create the raw transaction.
            RawTransaction transaction = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress, Convert.toWei(String.valueOf(amountToSendInETH), Convert.Unit.ETHER).toBigInteger());

            Log.d(TAG,"createCustomTransaction: GasPrice: " + transaction.getGasPrice());
            Log.d(TAG,"createCustomTransaction: GasLimit: " + transaction.getGasLimit());
            Log.d(TAG,"createCustomTransaction: Value: " + transaction.getValue());
            Log.d(TAG,"createCustomTransaction: ToAddress: " + transaction.getTo());

            // Sign the transaction and send it.
            String hexValue = signTransaction(transaction, fromCredentials);
            String transactionHash = sendTransaction(hexValue);

            // Process the transaction.
            boolean result = processTransactionReceipt(transactionHash);

            // The callback runs on the calling thread after every network step has finished,
            // because each sendAsync call is joined with get().
            callback.apply(result);
        }
        catch (Exception e) {
            Log.e(TAG, "Something went wrong", e);
            callback.apply(false);
        }
    }
    /**
     * Sends a transaction to the network.
     * @param fromCredentials Account to remove money from.
     * @param contractAddress Your ERC20 token's smart contract address
     * @param toAddress Address to send money to.
     * @param amountToSendInClearToken The amount of money that is being sent to the address (denoted in ETH).
     */
    public void sendClearTokenTransaction(Credentials fromCredentials, String contractAddress, String toAddress, double amountToSendInClearToken, Function<Boolean, Void> callback) {
        // ExecutionException, InterruptedException and runtime exceptions from encoding or signing
        // are caught here, and the callback then receives false.
        try {
            // Check if the network connection is valid (and if we have one).
            Web3ClientVersion clientVersion = web3.web3ClientVersion().sendAsync().get();

            // If clientVersion has an error, then there is no internet connection,
            // else, do transaction.
            if (!clientVersion.hasError()) {
                // Query to obtain the nonce for the transaction. ("Account Nonce" or "transaction count" - think
                // of it as a counter.
                EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(
                        fromCredentials.getAddress(), DefaultBlockParameterName.PENDING).sendAsync().get();
                BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                Log.d(TAG, "Nonce: " + nonce);

                // The next step is to convert ERC token balance to Wei, as smart contracts only work with
                // integer values. Wei is the smallest unit of Ether.
                // GALA has 8 decimals, the other tokens 18 (as ethCallToDouble reads them).
                BigInteger value = new BigDecimal(String.valueOf(amountToSendInClearToken))
                        .movePointRight(contractAddress.equals("0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA") ? 8 : 18).toBigInteger();
                Log.d(TAG, "Amount to transfer in Wei: " + value);

                // Once we obtained everything needed to create the transaction object, we need to create the data object. Thedata object acts as a function invocation on our smart contract,
                // with required function inputs being encoded in the data string. We can use the in-built FunctionEncoder class to achieve this. The Function class defines how the inputs map to the smart contract.
                org.web3j.abi.datatypes.Function function = getTransferFunction(toAddress, value);
                String data = FunctionEncoder.encode(function);

                // Start building the transaction. We will need the from address, nonce, value (in Wei), the smart contract address, and the gas properties.

                // Determine the gas price to use based on the network.
                BigInteger gasPrice = ((EthGasPrice) web3.ethGasPrice().sendAsync().get()).getGasPrice();
                Log.d(TAG, "Gas price: " + gasPrice);

                // Determine how much it would cost for this transaction.
                BigInteger gasLimit = BigInteger.valueOf(71000L);
                Log.d(TAG, "Gas limit: " + gasLimit);

                // Create the raw transaction.
                RawTransaction rawTransaction = RawTransaction.createTransaction(nonce, gasPrice, gasLimit, contractAddress, data);

                // Sign the transaction and send it.
                String hexValue = signTransaction(rawTransaction, fromCredentials);
                String transactionHash = sendTransaction(hexValue);

                // Process the transaction.
                boolean result = processTransactionReceipt(transactionHash);

                callback.apply(result);
            } else {
                Log.e(TAG, "clientVersion error: " + clientVersion.getError());
                callback.apply(false);
            }
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            Log.e(TAG, "Something went wrong sending ClearTOKEN", e);
            callback.apply(false);
        }
    }

    /**
     * Gets the ERC20/ClearTOKEN balance from the account.
     * @param address Sender's hash key
     * @param tokenAddress Your ERC20 token's smart contract address
     * @return The token balance that the address has, or -1.0 if the balance could not be queried.
     */
    public Double getBalanceOfToken(String address, String tokenAddress) throws ExecutionException, InterruptedException {
        // Check if the network connection is valid (and if we have one).
        org.web3j.protocol.core.methods.response.Web3ClientVersion clientVersion = web3.web3ClientVersion().sendAsync().get();
        if (!clientVersion.hasError()) {
            // Get the token balance of the account.
            org.web3j.abi.datatypes.Function function = getBalanceOfFunction(address);
            String data = FunctionEncoder.encode(function);

            Transaction ethCallTransaction = createEthCallTransaction(address, tokenAddress, data);
            EthCall ethCall = sendEthCall(ethCallTransaction);
            // A null result means the call itself failed and a toast has already been shown; -1.0
            // distinguishes that from a real zero balance.
            return ethCall == null ? -1.0 : ethCallToDouble(ethCall.getValue(), function, tokenAddress);
        } else {
            Log.e(TAG, "clientVersion error: " + clientVersion.getError());
            return -1.0;
        }
    }
    /**
     * Gets the ETH/Ether balance from the account.
     * @param address The account to query.
     * @return The ether balance that the address has (this could be 0.0 even if the account exists).
     */
    public Double getBalanceOfEth(String address) {
        try {
            // Use the web3j EthGetBalance class to get the balance of the address and convert to double.
            EthGetBalance balance = web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).sendAsync().get();
            // On failure this returns 0.0, so callers cannot tell an empty account from an
            // unreachable node, apart from the toast.
            return Convert.fromWei(balance.getBalance().toString(), Convert.Unit.ETHER).doubleValue();
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            Log.e(TAG, "Something went wrong getting ETH balance", e);
            BaseApplication.getInstance().threadSafeToast("Something went wrong getting ETH balance. Try reloading the page.");
            return 0.0;
        }
    }
    /**
     * Sign the transaction call.
     * @param transaction The transaction to sign.
     * @param signWith Who is signing the transaction.
     * @return The hex value of the signed transaction.
     */
    private String signTransaction(RawTransaction transaction, Credentials signWith) throws ExecutionException, InterruptedException {
        // The signature covers the nonce, gas values and recipient set earlier, and the network's
        // chain id, so none of these can change after this step.
        long chainId = web3.ethChainId().sendAsync().get().getChainId().longValue();
        byte[] signedMessage = TransactionEncoder.signMessage(transaction, chainId, signWith);
        String hexValue = Numeric.toHexString(signedMessage);
        Log.d(TAG,"createCustomTransaction: hexValue: " + hexValue);
        return hexValue;
    }

    /**
     * Sends the transaction to the network.
     * @param hexValue The hex value of the signed transaction to send.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private String sendTransaction(String hexValue) throws ExecutionException, InterruptedException {
        // Send the transaction to the network.
        EthSendTransaction ethSendTransaction = web3.ethSendRawTransaction(hexValue).sendAsync().get();
        // The hash may be null when the node returned an error; it is returned either way, and the
        // receipt lookup then runs with it.
        String transactionHash = ethSendTransaction.getTransactionHash();
        if(ethSendTransaction.hasError()) {
            Log.d(TAG, "createCustomTransaction: Transaction error message: " + ethSendTransaction.getError().getMessage());
            BaseApplication.getInstance().threadSafeToast(ethSendTransaction.getError().getMessage());
            Log.d(TAG, "createCustomTransaction: Transaction error data: " + ethSendTransaction.getError().getData());
        }
        Log.d(TAG,"createCustomTransaction: Transaction JSON-RPC" + ethSendTransaction.getJsonrpc());
        Log.d(TAG,"createCustomTransaction: Transaction result: " + ethSendTransaction.getResult());
        Log.d(TAG,"createCustomTransaction: Transaction hash: " + ethSendTransaction.getTransactionHash());
        return transactionHash;
    }

    /**
     * The receipt is requested right after submission, with no waiting for mining. It is usually
     * still null then, and the method still returns true, so true means the node raised no error,
     * not that the transaction was mined.
     */
    private boolean processTransactionReceipt(String transactionHash) throws ExecutionException, InterruptedException {
        // Use the transaction hash to query the transaction receipt. (Print values to debug console.)
        EthGetTransactionReceipt ethGetTransactionReceipt = web3.ethGetTransactionReceipt(transactionHash).sendAsync().get();
        Log.d(TAG, "transactionReceipt: Receipt result:" + ethGetTransactionReceipt.getResult());
        if(ethGetTransactionReceipt.hasError()) {
            Log.d(TAG, "transactionReceipt: Error: " + ethGetTransactionReceipt.getError().getMessage());
            return false;
        } if (ethGetTransactionReceipt.getResult() != null || ethGetTransactionReceipt.getTransactionReceipt().isPresent()) {
            Log.d(TAG, "transactionReceipt: Block hash: " + ethGetTransactionReceipt.getTransactionReceipt().get().getBlockHash());
            Log.d(TAG, "transactionReceipt: Root: " + ethGetTransactionReceipt.getResult().getRoot());
            Log.d(TAG, "transactionReceipt: Contract address: " + ethGetTransactionReceipt.getResult().getContractAddress());
            Log.d(TAG, "transactionReceipt: From: " + ethGetTransactionReceipt.getResult().getFrom());
            Log.d(TAG, "transactionReceipt: To: " + ethGetTransactionReceipt.getResult().getTo());
            Log.d(TAG, "transactionReceipt: Block hash: " + ethGetTransactionReceipt.getResult().getBlockHash());
            Log.d(TAG, "transactionReceipt: Block number: " + ethGetTransactionReceipt.getResult().getBlockNumber());
            Log.d(TAG, "transactionReceipt: Block number raw: " + ethGetTransactionReceipt.getResult().getBlockNumberRaw());
            Log.d(TAG, "transactionReceipt: Gas used: " + ethGetTransactionReceipt.getResult().getGasUsed());
            Log.d(TAG, "transactionReceipt: Gas used raw: " + ethGetTransactionReceipt.getResult().getGasUsedRaw());
            Log.d(TAG, "transactionReceipt: Cumulative gas used: " + ethGetTransactionReceipt.getResult().getCumulativeGasUsed());
            Log.d(TAG, "transactionReceipt: Cumulative gas used raw: " + ethGetTransactionReceipt.getResult().getCumulativeGasUsedRaw());
            Log.d(TAG, "transactionReceipt: Transaction hash: " + ethGetTransactionReceipt.getResult().getTransactionHash());
            Log.d(TAG, "transactionReceipt: Transaction index: " + ethGetTransactionReceipt.getResult().getTransactionIndex());
            Log.d(TAG, "transactionReceipt: Transaction index raw: " + ethGetTransactionReceipt.getResult().getTransactionIndexRaw());
            Log.d(TAG, "transactionReceipt: JSON-RPC response: " + ethGetTransactionReceipt.getJsonrpc());
        }
        return true;
    }
    /**
     * Converts the result of the ethCall (executed on a smart contract) and converts it from a string value
     * to a double.
     * @param value The received value from the ethCall.
     * @param function The type of function called.
     * @return The double value of eth.
     */
    private double ethCallToDouble(String value, org.web3j.abi.datatypes.Function function, String tokenAddress) {
        List<Type> results = FunctionReturnDecoder.decode(value, function.getOutputParameters());
        // An empty decode, as for an empty "0x" reply, counts as a zero balance.
        if(results.isEmpty())
            return 0.0;
        Uint256 wei = (Uint256) results.get(0);
        // The address must match this exact string, including letter case; any other spelling of
        // the same address gets the 18-decimal path.
        if(tokenAddress.equals("0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA")) {
            // This token uses 8 decimals instead of 18.
            return Double.parseDouble(wei.getValue().toString()) / 100000000;
        } else {
            return Convert.fromWei(wei.getValue().toString(), Convert.Unit.ETHER).doubleValue();
        }
    }

    private Bool ethCallToBool(String value, org.web3j.abi.datatypes.Function function) {
        List<Type> results = FunctionReturnDecoder.decode(value, function.getOutputParameters());
        // An empty return decodes to false, the same as an explicit false from the contract.
        if(results.isEmpty())
            return new Bool(false);
        return (Bool) results.get(0);
    }

    /**
     * Sends a query to the network that will call a function from the smart contract. The function won't
     * change the state, and thus, the response is almost immediate.
     * @param transaction The transaction to create the ethCall from.
     * @return The ethCall result. The value isn't converted to anything yet, so that will have to be done manually.
     */
    private org.web3j.protocol.core.methods.response.EthCall sendEthCall(Transaction transaction) {
        try {
            // Send the ethCall.
            return web3.ethCall(transaction, DefaultBlockParameterName.LATEST).sendAsync().get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Something went wrong with ethCall", e);
            BaseApplication.getInstance().threadSafeToast("Something went wrong. Try refreshing the page");
        }
        return null;
    }

    /**
     * Creates the ethCall transaction that will be sent to the network.
     * @param from The address sending.
     * @param contractAddress The smart contract address.
     * @param data The data to send.
     * @return The transaction object that will be sent.
     */
    private Transaction createEthCallTransaction(String from, String contractAddress, String data) {
        return Transaction.createEthCallTransaction(from, contractAddress, data);
    }

    /**
     * Registers the BouncyCastle security provider in place of an existing "BC" provider of another class.
     */
    private void setupBouncyCastle() {
        // This only replaces a "BC" provider that is already registered; if none is registered,
        // nothing is added.
        final Provider provider = Security.getProvider("BC");
        if (provider == null) {
            return;
        }
        if (provider.getClass().equals(BouncyCastleProvider.class)) {
            // BouncyCastle has already been set up.
            return;
        }
        // Remove and replace the existing "BC" provider with our own.
        Security.removeProvider("BC");
        // Position 1 gives this provider the highest priority for algorithm lookups.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private BigInteger getNonce(String resourceAddress) throws Exception {
        // The nonce counts the account's pending transactions too, so a quick second send does not
        // reuse the first one's nonce.
        EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(
                resourceAddress, DefaultBlockParameterName.PENDING).sendAsync().get();
        return ethGetTransactionCount.getTransactionCount();
    }

    /**
     * Gives us the credentials (a pointer to your blockchain wallet) to use sending/processing transactions.
     * @param context The current application context.
     * @return The credentials to your wallet.
     */
    public Credentials getCredentials(Context context) {
        // Once loaded, the credentials are cached application-wide, so later calls skip the
        // keystore entirely.
        Credentials credentials = BaseApplication.getCredentials();
        if (credentials != null)
            return credentials;

        DidKeys didKeys = BaseApplication.getInstance().getKeyClient().getAppKeys("erc20Wallet", 0);
        // Key material for the wallet's key pair, derived from the app keys.
        byte[] passwordByteArray = Numeric.hexStringToByteArray(didKeys.getKeys().getSecretKey().getAsHexString().substring(0, 64));
        // The full hex secret key is the keystore's encryption password for both creating and
        // loading the file.
        String password = didKeys.getKeys().getSecretKey().getAsHexString(); // Use this when generating and loading credentials to keep them encrypted.

        // If there are no keystore files, generate one.
        String walletFilePath = context.getFilesDir() + File.separator + directoryName;
        File walletDirectory = new File(walletFilePath);
        if (walletDirectory.exists()) {
            File[] walletFiles = walletDirectory.listFiles();
            // If for some reason, the directory exists, but the file doesn't, create a wallet file
            // (so you don't lose your account).
            String fileName = (walletFiles == null || walletFiles.length == 0) ? generateWalletFile(passwordByteArray, password, walletFilePath) : walletFiles[0].getName();
            // Load the credentials.
            credentials = getCredentials(walletFilePath + File.separator + fileName, password);
            // Save the credentials.
            BaseApplication.setCredentials(credentials);
            return credentials;
        }
        // If no directory exists, create it along with the keystore file.
        else if (walletDirectory.mkdirs()) {
            // If generateWalletFile fails it returns null, so the path ends in "null" and loading
            // fails with an IOException, which yields null credentials.
            String filePath = generateWalletFile(passwordByteArray, password, walletFilePath);
            // Load the credentials.
            credentials = getCredentials(walletFilePath + File.separator + filePath, password);
            // Save the credentials.
            BaseApplication.setCredentials(credentials);
            return credentials;
        }

        // Something went wrong during directory/file creation, cannot continue.
        return null;
    }

    private boolean deleteCredentialsFile(String credentialsPath) {
        File credentialFile = new File(credentialsPath);
        if (credentialFile.exists()) {
            Log.d(TAG, "Credential file exists. Trying to delete now.");
            return credentialFile.delete();
        }
        Log.d(TAG, "Credential file does not exist. Could not be deleted.");
        return false;
    }

    /**
     * Shares its name with the public getCredentials but takes a file path and password, and it
     * does not cache the result.
     */
    private Credentials getCredentials(String filePath, String password) {
        // If the file exists, load it.
        try {
            // Load the credentials.
            return WalletUtils.loadCredentials(password, filePath);
        }  catch (CipherException e) {
            // On the first CipherException, delete the credentials file and
            // create a new one; on a repeated one, give up.
            if (retryCredentials == 0) {
                retryCredentials = 1;
                boolean success = deleteCredentialsFile(filePath);
                if (success) {
                    Log.d(TAG, "Credentials file deleted. Trying to reload them now.");
                    return getCredentials(BaseApplication.getInstance().getApplicationContext());
                }
                else
                    Log.d(TAG, "Something went wrong deleting file.");
            } else {
                retryCredentials = 0;
                Log.e(TAG, "Something went wrong loading the credentials", e);
            }
            return null;
        }
        catch (IOException e) {
            Log.e(TAG, "Something went wrong loading the credentials", e);
            return null;
        }
    }

    private String generateWalletFile(byte[] passwordByteArray, String password, String walletFilePath) {
        try {
            // With false, web3j writes the keystore using standard scrypt parameters, which are
            // slow on mobile devices but stronger than the light setting.
            return WalletUtils.generateWalletFile(password, ECKeyPair.create(passwordByteArray), new File(walletFilePath), false);
        } catch (CipherException | IOException e) {
            Log.e(TAG, "Something went wrong creating new wallet file", e);
        }
        return null;
    }

    /**
     * The transfer function is the data that we send to the smart contract. The parameters should match the
     * desired smart contract function you want to invoke.
     * @param toAddress Address to send money to.
     * @param value The amount of money that is being sent.
     * @return A new instance of the function class.
     */
    private org.web3j.abi.datatypes.Function getTransferFunction(String toAddress, BigInteger value) {
        // Wrap our address parameter in a Type object to make sure it gets formatted correctly in the data
        // field.
        Address address = new Address(toAddress);
        // The amount must already be in the token's smallest unit; it is encoded as the raw
        // 256-bit integer.
        Uint256 ethToTransfer = new Uint256(value);
        List<Type> parametersList = Arrays.asList(address, ethToTransfer);

        // This defines the return type from the smart contract function, a Bool.
        List<TypeReference<?>> outputParameters = Collections.singletonList(new TypeReference<Bool>() {});
        return new org.web3j.abi.datatypes.Function("transfer", parametersList, outputParameters);
    }

    private org.web3j.abi.datatypes.Function getBalanceOfFunction(String fromAddress) {
        Address address = new Address(fromAddress);
        return new org.web3j.abi.datatypes.Function("balanceOf",
                Collections.singletonList(address),
                Collections.singletonList(new TypeReference<Uint256>() {}));
    }
}
