/*
 * Builds the data sources and view-model factories used by the app, backed by the PayDatabase
 * singleton. Each call gets the shared database and wraps its DAO in a new local data source. The
 * factory method picks the data source from the requested view-model class.
 */
package com.dranoren.digitalwallet.db;

import android.content.Context;
import android.util.Log;

import com.dranoren.digitalwallet.model.TransactionViewModel;
import com.dranoren.digitalwallet.model.ViewModelFactory;
import com.dranoren.digitalwallet.model.VisaTransferViewModel;

public class Injection {
    private static final String TAG = "Injection";

    public static TransactionDataSource provideTransactionDataSource(Context context) {
        PayDatabase database = PayDatabase.getInstance(context);

        return new LocalTransactionDataSource(database.payDao());
    }

    public static VisaTransferDataSource provideVisaTransferDataSource(Context context) {
        PayDatabase database = PayDatabase.getInstance(context);

        return new LocalVisaTransferDataSource(database.payDao());
    }


    /**
     * Matches with isAssignableFrom, so a TransactionViewModel or any of its supertypes selects
     * the transaction source. That check runs first and takes precedence over the Visa check.
     */
    public static ViewModelFactory provideViewModelFactory(Context context, Class<?> modelClass) {
        if (modelClass.isAssignableFrom(TransactionViewModel.class)) {
            TransactionDataSource dataSource = provideTransactionDataSource(context);
            return new ViewModelFactory(dataSource);
        }

        if (modelClass.isAssignableFrom(VisaTransferViewModel.class)) {
            VisaTransferDataSource dataSource = provideVisaTransferDataSource(context);
            return new ViewModelFactory(dataSource);
        }

        // For any other class, the method logs a warning and returns null, so callers must handle
        // a null factory.
        Log.w(TAG, "Unassignable model class for the view model factory: " + modelClass.getCanonicalName());
        return null;
    }
}
