/*
 * Stores and reads a wallet's payments. Inserts are a Completable to subscribe to and deletes run
 * at once. The hash lookup is a Single, and the list loads are Flowables filtered by wallet and
 * code.
 */
package com.dranoren.digitalwallet.db;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Access to the stored payments of the wallets; dates are in epoch seconds.
 */
public interface TransactionDataSource {
    Completable insertTransactions(Transaction... transactions);

    void deleteTransactions(List<Transaction> transactions);

    Single<Transaction> loadTransaction(String transactionHash);

    Flowable<List<Transaction>> loadRecentTransactions(String walletName, String code, long start, long end);

    Flowable<List<Transaction>> loadTopRecentTransactions(String walletName, String code, int limit);
}
