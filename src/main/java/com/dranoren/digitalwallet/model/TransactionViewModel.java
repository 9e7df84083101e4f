/*
 * Exposes stored transactions from a TransactionDataSource as RxJava streams and fetches Ethereum
 * and ERC20 transfers through the jfyg AccountsApi. Database calls pass straight through, except
 * that date ranges are first turned into UTC epoch seconds. Each network loader sets the API key
 * on ApiKey's shared instance before creating its AccountsApi. It then turns the returned Single
 * into a Flowable that emits one list.
 */
package com.dranoren.digitalwallet.model;

import androidx.lifecycle.ViewModel;

import com.dranoren.digitalwallet.db.Transaction;
import com.dranoren.digitalwallet.db.TransactionDataSource;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import jfyg.ApiKey;
import jfyg.data.ERC20Token;
import jfyg.data.Tx;
import jfyg.data.account.AccountsApi;

public class TransactionViewModel extends ViewModel
{
    private final TransactionDataSource dataSource;

    public TransactionViewModel(TransactionDataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public Completable insertTransactions(final Transaction... transactions) {
        return dataSource.insertTransactions(transactions);
    }

    public void deleteTransactions(final List<Transaction> transactions) {
        dataSource.deleteTransactions(transactions);
    }

    public Single<Transaction> loadTransaction(String asset) {
        return dataSource.loadTransaction(asset);
    }

    /**
     * Both bounds are read as UTC, so 1970-01-01T00:01 becomes 60; the device's time zone is not
     * applied.
     */
    public Flowable<List<Transaction>> loadRecentTransactions(String whoUserIs, String assetCode, LocalDateTime startDate, LocalDateTime endDate) {
        long startTime = startDate.toEpochSecond(ZoneOffset.UTC);
        long endTime = endDate.toEpochSecond(ZoneOffset.UTC);
        return dataSource.loadRecentTransactions(whoUserIs, assetCode, startTime, endTime);
    }

    /**
     * count is passed on unchanged; any limiting and ordering happen in the data source.
     */
    public Flowable<List<Transaction>> loadTopRecentTransactions(String whoUserIs, String assetCode, int count) {
        return dataSource.loadTopRecentTransactions(whoUserIs, assetCode, count);
    }

    /**
     * The Single from getTransactions becomes a Flowable that emits its one list of transactions
     * for the address and then completes.
     */
    public Flowable<List<Tx>> loadAllEthTransactions(String saveAddress) {
        ApiKey.Companion.getTakeOff().setApiKey("YOUR_API_KEY");
        AccountsApi acctApi = new AccountsApi();

        Single<List<Tx>> txs = acctApi.getTransactions(saveAddress);

        return txs.toFlowable();
    }

    /**
     * Keeps the transfers of the token with the given symbol; a token with a null symbol throws.
     */
    public Flowable<List<ERC20Token>> loadAllErc20Transactions(String whoUserIs, String erc20AssetCode) {
        ApiKey.Companion.getTakeOff().setApiKey("YOUR_API_KEY");
        AccountsApi acctApi = new AccountsApi();

        // The filter runs on the fetched list inside map, and the symbol match is case-sensitive,
        // so eth does not match ETH.
        Single<List<ERC20Token>> txs = acctApi.getERC20Tokens(whoUserIs)
                .map(tokens -> tokens.stream()
                        .filter(token -> token.getTokenSymbol().equals(erc20AssetCode))
                        .collect(Collectors.toList()));

        return txs.toFlowable();
    }
}
