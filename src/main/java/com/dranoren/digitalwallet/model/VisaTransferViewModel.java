/*
 * Passes Visa transfer reads and writes through to a VisaTransferDataSource and returns its RxJava
 * types unchanged.
 */
package com.dranoren.digitalwallet.model;

import androidx.lifecycle.ViewModel;

import com.dranoren.digitalwallet.db.VisaTransfer;
import com.dranoren.digitalwallet.db.VisaTransferDataSource;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

public class VisaTransferViewModel extends ViewModel {
    private final VisaTransferDataSource dataSource;

    public VisaTransferViewModel(VisaTransferDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Completable insertVisaTransactions(final VisaTransfer... transactions) {
        return dataSource.insertVisaTransactions(transactions);
    }

    /**
     * Returns nothing, so callers get no completion or error signal from this layer.
     */
    public void deleteVisaTransactions(final List<VisaTransfer> transactions) {
        dataSource.deleteVisaTransactions(transactions);
    }

    public Single<VisaTransfer> loadVisaTransaction(String publicId) {
        return dataSource.loadVisaTransaction(publicId);
    }

    /**
     * Turns both bounds into epoch seconds read as UTC before passing them on, so 1970-01-02T00:00
     * becomes 86400.
     */
    public Flowable<List<VisaTransfer>> loadRecentVisaTransactions(String whoUserIs, LocalDateTime startDate, LocalDateTime endDate) {
        long startTime = startDate.toEpochSecond(ZoneOffset.UTC);
        long endTime = endDate.toEpochSecond(ZoneOffset.UTC);
        return dataSource.loadRecentVisaTransactions(whoUserIs, startTime, endTime);
    }

    /**
     * count is passed on unchanged; any limiting and ordering happen in the data source.
     */
    public Flowable<List<VisaTransfer>> loadTopRecentVisaTransactions(String whoUserIs, int count) {
        return dataSource.loadTopRecentVisaTransactions(whoUserIs, count);
    }
}
