/*
 * Creates TransactionViewModel or VisaTransferViewModel for ViewModelProvider, handing each the
 * data source this factory was built with.
 */
package com.dranoren.digitalwallet.model;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dranoren.digitalwallet.db.TransactionDataSource;
import com.dranoren.digitalwallet.db.VisaTransferDataSource;

public class ViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Each constructor sets only one of these two fields. The other stays null, and that null is
     * what the other view model would receive.
     */
    private TransactionDataSource txnDataSource;
    private VisaTransferDataSource visaDataSource;

    public ViewModelFactory(TransactionDataSource dataSource) {
        this.txnDataSource = dataSource;
    }

    public ViewModelFactory(VisaTransferDataSource dataSource) {
        this.visaDataSource = dataSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also matches any supertype of TransactionViewModel. Because this check
        // runs first, asking for ViewModel itself returns a TransactionViewModel.
        if (modelClass.isAssignableFrom(TransactionViewModel.class))
        {
            return (T) new TransactionViewModel(txnDataSource);
        }
        if (modelClass.isAssignableFrom(VisaTransferViewModel.class))
        {
            return (T) new VisaTransferViewModel(visaDataSource);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
