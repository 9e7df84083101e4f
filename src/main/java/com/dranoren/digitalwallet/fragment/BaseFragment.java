/*
 * Gives app fragments a refresh that does nothing until a subclass overrides it, a tag equal to
 * the simple class name, and slots for the progress and error handlers. Both handlers stay null
 * until the host sets them.
 */
package com.dranoren.digitalwallet.fragment;

import androidx.fragment.app.Fragment;

import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.helper.IBaseFragment;
import com.dranoren.digitalwallet.helper.IProgressHandler;

/**
 * Base of the app's fragments: keeps the progress and error handlers its host hands in.
 */
public class BaseFragment extends Fragment implements IBaseFragment {
    private IProgressHandler progressHandler;
    private IStellarRemoteErrorHandler handler;

    @Override
    public void refresh() {
    }

    @Override
    public String getUniqueTag() {
        // All instances of the same class share this tag.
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
