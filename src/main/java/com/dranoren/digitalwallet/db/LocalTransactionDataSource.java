/*
 * Serves transactions from the Room database by forwarding each call directly to PayDao, adding no
 * caching or threading of its own. The Rx types it returns come straight from the DAO, so work
 * starts only when the caller subscribes.
 */
package com.dranoren.digitalwallet.db;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Concrete implementation of a data source as a db.
 */
public class LocalTransactionDataSource implements TransactionDataSource {
    /**
     * Supplied by Injection from the PayDatabase singleton, so every instance shares one database.
     */
    private final PayDao payDao;

    public LocalTransactionDataSource(@NonNull PayDao payDao) {
        this.payDao = payDao;
    }

    @Override
    public Completable insertTransactions(Transaction... transactions) {
        return payDao.insertTransactions(transactions);
    }

    @Override
    public void deleteTransactions(List<Transaction> transactions) {
        payDao.deleteTransactions(transactions);
    }

    @Override
    public Single<Transaction> loadTransaction(String transactionHash) {
        return payDao.loadTransaction(transactionHash);
    }

    @Override
    public Flowable<List<Transaction>> loadRecentTransactions(String walletName, String code, long start, long end) {
        return payDao.loadRecentTransactions(walletName, code, start, end);
    }

    @Override
    public Flowable<List<Transaction>> loadTopRecentTransactions(String walletName, String code, int limit) {
        return payDao.loadTopRecentTransactions(walletName, code, limit);
    }

}
