/*
 * Serves Visa transfers from the Room database by passing each request straight to PayDao. The
 * Completable, Single and Flowable results are the DAO's own, so queries run on subscription.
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
public class LocalVisaTransferDataSource implements VisaTransferDataSource {
    /**
     * Comes from the shared PayDatabase instance through Injection.
     */
    private final PayDao payDao;

    public LocalVisaTransferDataSource(@NonNull PayDao payDao) {
        this.payDao = payDao;
    }

    @Override
    public Completable insertVisaTransactions(VisaTransfer... transactions) {
        return payDao.insertVisaTransactions(transactions);
    }

    @Override
    public void deleteVisaTransactions(List<VisaTransfer> transactions) {
        payDao.deleteVisaTransactions(transactions);
    }

    @Override
    public Single<VisaTransfer> loadVisaTransaction(String accountingId) {
        return payDao.loadVisaTransaction(accountingId);
    }

    @Override
    public Flowable<List<VisaTransfer>> loadRecentVisaTransactions(String did, long start, long end) {
        return payDao.loadRecentVisaTransactions(did, start, end);
    }

    @Override
    public Flowable<List<VisaTransfer>> loadTopRecentVisaTransactions(String did, int limit) {
        return payDao.loadTopRecentVisaTransactions(did, limit);
    }

}
