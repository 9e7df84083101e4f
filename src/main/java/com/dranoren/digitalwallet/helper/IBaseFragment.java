package com.dranoren.digitalwallet.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;

/**
 * The contract a fragment shown in the app's view pager fulfils for its host activity.
 */
public interface IBaseFragment {
    /**
     * This is overridden by subclasses to provide functionality for when they become the primary focus
     * in a viewpager as well as when they are refreshed.
     */
    void refresh();

    /**
     * This function returns a unique tag that can be used for identifying
     * the view upon searches through the view hierarchy.
     *
     * @return The unique tag value.
     */
    String getUniqueTag();

    /**
     * Retrieves the activity for this fragment.
     */
    FragmentActivity getActivity();

    /**
     * Sets the progress handler that will receive notifications of progress.
     * @param phandler The progress handler to notify.
     */
    void setProgressHandler(IProgressHandler phandler);

    /**
     * Returns the progress handler currently associated with this fragment.
     * @return The progress handler or null if one hasn't been set.
     */
    IProgressHandler getProgressHandler();

    /**
     * Sets the handler that can listen to errors when interacting with Stellar.
     * @param handler The handler to be called with retrieval errors.
     */
    void setErrorHandler(IStellarRemoteErrorHandler handler);

    /**
     * Retrieves the handler associated with this fragment. There is only one
     * allowed at a time; this does not support a chain of handlers.
     */
    IStellarRemoteErrorHandler getHandler();

    /**
     * Matches the Fragment lifecycle signature, so a Fragment subclass satisfies it through its
     * own override.
     */
    View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    );
}
