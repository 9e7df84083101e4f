/*
 * Declares the Room queries for the transactions and visa tables; Room generates the
 * implementation. Inserts return Completable and single-row lookups return Single. Date-ordered
 * lists return Flowable, which Room re-emits whenever the queried table changes. Deletes and the
 * load-all queries return plain values and run synchronously on the calling thread.
 */
package com.dranoren.digitalwallet.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface PayDao {

    /**
     * With IGNORE, a row whose primary key already exists is skipped silently, and the existing
     * row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Completable insertTransactions(Transaction... transactions);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Completable insertVisaTransactions(VisaTransfer... transactions);

    @Delete
    void deleteTransactions(List<Transaction> transactions);

    @Delete
    void deleteVisaTransactions(List<VisaTransfer> transactions);

    @Query("SELECT * FROM transactions")
    List<Transaction> loadAllTransactions();

    @Query("SELECT * FROM visa")
    List<VisaTransfer> loadAllVisaTransactions();

    /**
     * If no row matches, Room signals an EmptyResultSetException through the Single rather than
     * emitting null.
     */
    @Query("SELECT * FROM transactions WHERE id = :transactionId")
    Single<Transaction> loadTransaction(String transactionId);

    @Query("SELECT * FROM visa WHERE accountingId = :accountingId")
    Single<VisaTransfer> loadVisaTransaction(String accountingId);

    /**
     * Both date bounds are exclusive: with start 100 and end 200, rows dated exactly 100 or 200
     * are left out.
     */
    @Query("SELECT * FROM transactions WHERE did = :did AND currency = :currency AND date > :startDate AND date < :endDate ORDER BY date DESC")
    Flowable<List<Transaction>> loadRecentTransactions(String did, String currency, long startDate, long endDate);

    /**
     * LIMIT keeps the newest top rows after sorting by date descending; with top 5 and twelve
     * matches, the five latest are returned.
     */
    @Query("SELECT * FROM transactions WHERE did = :did AND currency = :currency ORDER BY date DESC LIMIT :top")
    Flowable<List<Transaction>> loadTopRecentTransactions(String did, String currency, int top);

    @Query("SELECT * FROM visa WHERE did = :did AND date > :startDate AND date < :endDate ORDER BY date DESC")
    Flowable<List<VisaTransfer>> loadRecentVisaTransactions(String did, long startDate, long endDate);

    @Query("SELECT * FROM visa WHERE did = :did ORDER BY date DESC LIMIT :top")
    Flowable<List<VisaTransfer>> loadTopRecentVisaTransactions(String did, int top);

}
