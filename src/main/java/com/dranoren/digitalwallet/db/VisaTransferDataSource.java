/*
 * Stores and reads a DID's card transfers. Inserts are a Completable and deletes run at once. The
 * accounting-id lookup is a Single, and the list loads are Flowables filtered by DID.
 */
package com.dranoren.digitalwallet.db;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Access to the stored Visa card transfers of a DID; dates are in epoch seconds.
 */
public interface VisaTransferDataSource {
    Completable insertVisaTransactions(VisaTransfer... transactions);

    void deleteVisaTransactions(List<VisaTransfer> transactions);

    Single<VisaTransfer> loadVisaTransaction(String accountingId);

    Flowable<List<VisaTransfer>> loadRecentVisaTransactions(String did, long start, long end);

    Flowable<List<VisaTransfer>> loadTopRecentVisaTransactions(String did, int limit);
}
