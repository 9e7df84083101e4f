/*
 * Gives bottom-sheet dialogs the same handler slots, empty refresh and class-name tag as
 * BaseFragment. The two share only the IBaseFragment interface, not a base class, so a change to
 * one must be repeated in the other.
 */
package com.dranoren.digitalwallet.fragment;

import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.helper.IBaseFragment;
import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom-sheet form of BaseFragment: keeps the progress and error handlers its host hands in.
 */
public class BottomSheetBaseFragment extends BottomSheetDialogFragment implements IBaseFragment {
    private IProgressHandler progressHandler;
    private IStellarRemoteErrorHandler handler;

    @Override
    public void refresh() {
    }

    @Override
    public String getUniqueTag() {
        // All instances of the same class share this tag, as in BaseFragment.
        return getClass().getSimpleName();
    }

    @Override
    public void setProgressHandler(IProgressHandler phandler) {
        this.progressHandler = phandler;
    }

    @Override
    public IProgressHandler getProgressHandler() {
        return progressHandler;
    }

    @Override
    public void setErrorHandler(IStellarRemoteErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public IStellarRemoteErrorHandler getHandler() {
        return handler;
    }
}
