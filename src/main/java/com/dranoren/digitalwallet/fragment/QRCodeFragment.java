/*
 * Switches the screen between a receive tab and a send tab: clicking a tab gives it the rounded
 * tab background, clears the other tab's background and copies the chosen tab's label into the
 * action text. The receive tab is selected as soon as the view exists.
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.FragmentQrcodeBinding;

public class QRCodeFragment extends BaseFragment {
    private static final String TAG = "QRCodeFragment";

    private FragmentQrcodeBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentQrcodeBinding binding = FragmentQrcodeBinding.inflate(inflater, container, false);
        this.binding = binding;
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.tabReceive.setOnClickListener(v-> selectReceiveTab());
        binding.tabSend.setOnClickListener(v-> selectSendTab());

        // Starts on the receive tab so one tab is already highlighted and the action text is set
        // before any click.
        selectReceiveTab();
    }

    private void selectReceiveTab(){
        binding.tabReceive.setBackgroundResource(R.drawable.round_tab_item_bg);
        // Background resource 0 removes the drawable, so only one tab shows the highlight.
        binding.tabSend.setBackgroundResource(0);
        binding.tvAction.setText(binding.tabReceive.getText());
    }

    private void selectSendTab(){
        binding.tabSend.setBackgroundResource(R.drawable.round_tab_item_bg);
        binding.tabReceive.setBackgroundResource(0);
        binding.tvAction.setText(binding.tabSend.getText());
    }
}
