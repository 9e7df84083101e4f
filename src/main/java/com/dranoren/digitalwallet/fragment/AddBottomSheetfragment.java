/*
 * Shows a bottom sheet whose scan-code view opens the QR scanning screen and then closes the
 * sheet. The view is inflated through a binding in onCreateView, which wires the click listener
 * before returning the root.
 */
package com.dranoren.digitalwallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.activity.ScanQRCodeActivity;
import com.dranoren.digitalwallet.databinding.AddBottomSheetBinding;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AddBottomSheetfragment extends BottomSheetDialogFragment {

    private AddBottomSheetBinding binding;
    public static final String TAG = "AddBottomSheetfragment=> ";

    public static AddBottomSheetfragment newInstance() {
        return new AddBottomSheetfragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the returned root is attached by the fragment
        // machinery, not here.
        binding = AddBottomSheetBinding.inflate(inflater, container, false);
        setOnClickListeners();
        return binding.getRoot();
    }

    private void setOnClickListeners() {
        binding.scanCodeView.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ScanQRCodeActivity.class));
            // Dismissed right after starting the activity so the sheet does not stay open behind
            // the scanner.
            dismiss();
        });
    }
}
