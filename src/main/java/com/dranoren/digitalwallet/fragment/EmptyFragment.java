/*
 * Shows only the inflated empty layout and keeps no reference to its binding.
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.databinding.FragmentEmptyBinding;

/**
 * Placeholder page of the dashboard's star tab.
 */
public class EmptyFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned root to the container.
        return FragmentEmptyBinding.inflate(inflater, container, false).getRoot();
    }
}
