/*
 * First form of the KYC flow, for the user's names. It uses the record from the intent, or loads
 * the saved one from file when the passed record is missing or not pre-filled. Names are shown
 * only when the record is pre-filled; otherwise the heading changes. Next creates or updates the
 * record, saves it with the app keys and opens the address screen with it.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityKycUsernamesBinding;
import com.dranoren.digitalwallet.model.KycPreFill;

public class KycUserNamesActivity extends BaseActivity {

    private static final String TAG = "KycUserNamesActivity";

    private ActivityKycUsernamesBinding binding;
    private KycPreFill info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityKycUsernamesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        info = getIntent().getParcelableExtra("kycInfo");
        // The saved file takes over whenever the passed record is absent or not pre-filled, for
        // example when the pre-fill request returned nothing useful.
        if (info == null || !info.isPreFilled()) {
            info = KycPreFill.fromFile(this, BaseApplication.getInstance().getAppKeys());
        }

        if (info != null && info.isPreFilled()) {
            binding.txtFirstName.setText(info.getFirstName());
            binding.txtMiddleName.setText(info.getMiddleName());
            binding.txtLastName.setText(info.getLastName());
        } else {
            // Shown when neither source gave a pre-filled record; the name fields keep their
            // layout contents.
            binding.lblHeading.setText(R.string.kycNamesUnknownBuyerHeading);
        }

        binding.buttonNext.setOnClickListener((v) -> {
            // Null only when both the intent and the file gave no record. A loaded but
            // non-pre-filled record is updated in place instead.
            if (info == null) {
                Log.d(TAG, "Creating new info object with users names.");
                info = new KycPreFill(binding.txtFirstName.getText().toString(),
                        binding.txtMiddleName.getText().toString(),
                        binding.txtLastName.getText().toString());
            } else {
                Log.d(TAG, "Overwriting user names on the info object.");
                info.setFirstName(binding.txtFirstName.getText().toString());
                info.setMiddleName(binding.txtMiddleName.getText().toString());
                info.setLastName(binding.txtLastName.getText().toString());
            }

            // Saved before moving on so the address screen and a later run can load the same
            // record.
            info.saveToFile(this,
                    BaseApplication.getInstance()
                            .getAppKeys());

            Intent trans = KycAddressActivity.getTransitionIntent(this, info);
            Log.i(TAG, "Transitioning to addresses activity using " + info);
            // This screen is not finished, so Back from the address screen returns here.
            startActivity(trans);
        });

        binding.buttonCancel.setOnClickListener((v) -> {
            finish();
        });
    }

    public static Intent getTransitionIntent(Activity from, KycPreFill info) {
        Intent intent = new Intent(from, KycUserNamesActivity.class);
        intent.putExtra("kycInfo", info);
        return intent;
    }
}
