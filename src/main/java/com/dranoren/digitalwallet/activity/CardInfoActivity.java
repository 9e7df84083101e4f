/*
 * Shows the user's card invite status and lets them continue to KYC information. Each onResume
 * asks the API for the invite status under a progress task, stores it in kycStatus, and maps it to
 * status and detail string resources. A failed or empty response shows error labels and reports a
 * task failure instead. The continue button is visible only for the Undefined status; tapping it
 * records this screen as shown and moves to KycInfoActivity.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityCardInfoBinding;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.model.KycInviteStatus;

public class CardInfoActivity extends BaseActivity {

    private static final String TAG = "CardInfoActivity";
    private static final String KYC_STATUS_TASK = "task/kyc/status";

    private ActivityCardInfoBinding binding;
    private ProgressHandler progressHandler;
    /**
     * Null until a successful response sets it, and a successful response may itself leave it
     * null, which maps to the not-beta labels.
     */
    private KycInviteStatus kycStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityCardInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        progressHandler = new ProgressHandler(this, binding.lblProgressLabel, binding.progressBar);
        progressHandler.setCompletedBehavior(KYC_STATUS_TASK, ProgressBehavior.hide);

        binding.rlContinueButton.setOnClickListener(v -> {
            OnceOffInfoActivity.registerShown(this, TAG);
            startActivity(KycInfoActivity.getTransitionIntent(CardInfoActivity.this));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkKycStatus();
    }

    /**
     * Maps kycStatus to a label pair: null gives the not-beta texts, each known status gets its
     * own pair, and Undefined or any other value gets the current-status and card texts. The
     * labels are set on the UI thread because this runs from the API callback.
     */
    private void getUserFriendlyStatus() {
        int statusInfoLabel;
        int statusDetailLabel;

        if (kycStatus == null) {
            statusInfoLabel = R.string.infoInviteStatusNotBeta;
            statusDetailLabel = R.string.infoInviteStatusNotBetaDetail;
        } else {
            switch (kycStatus) {
                case Pending:
                    statusInfoLabel = R.string.infoInviteStatusPending;
                    statusDetailLabel = R.string.infoInviteStatusPendingDetail;
                    break;
                case Used:
                    statusInfoLabel = R.string.infoInviteStatusUsed;
                    statusDetailLabel = R.string.infoInviteStatusUsedDetail;
                    break;
                case Expired:
                    statusInfoLabel = R.string.infoInviteStatusExpired;
                    statusDetailLabel = R.string.infoInviteStatusExpiredDetail;
                    break;
                case Cancelled:
                    statusInfoLabel = R.string.infoInviteStatusCancelled;
                    statusDetailLabel = R.string.infoInviteStatusCancelledDetail;
                    break;
                case ResentPending:
                    statusInfoLabel = R.string.infoInviteStatusResent;
                    statusDetailLabel = R.string.infoInviteStatusResentDetail;
                    break;
                case New:
                    statusInfoLabel = R.string.infoInviteStatusNew;
                    statusDetailLabel = R.string.infoInviteStatusNewDetail;
                    break;
                case Undefined:
                default:
                    statusInfoLabel = R.string.infoKycCurrentStatus;
                    statusDetailLabel = R.string.infoCard;
                    break;
            }
        }

        // Copied into final locals for capture by the UI-thread lambda.
        final int finalStatusInfoLabel = statusInfoLabel;
        final int finalStatusDetailLabel = statusDetailLabel;

        runOnUiThread(() -> {
            binding.lblCurrentStatus.setText(finalStatusInfoLabel);
            binding.lblInfoLabel.setText(finalStatusDetailLabel);

            // Only Undefined shows the continue button; a null status hides it too. INVISIBLE
            // keeps the button's layout space.
            if (kycStatus == KycInviteStatus.Undefined) {
                binding.rlContinueButton.setVisibility(View.VISIBLE);
            } else {
                binding.rlContinueButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Started again on every resume. A success stores the status and completes the task; otherwise
     * the error labels are shown and the task fails with the server's error text, or "No response
     * from server." when there was no response.
     */
    private void checkKycStatus() {
        progressHandler.onTaskStarted(KYC_STATUS_TASK, getString(R.string.infoKycStatusTaskDescription));
        BaseApplication
                .getInstance()
                .getApi()
                .getKycInviteStatus(status -> {
                    if (status != null && status.isSuccess()) {
                        kycStatus = status.getStatus();
                        getUserFriendlyStatus();

                        progressHandler.onTaskCompleted(KYC_STATUS_TASK);
                    } else {
                        runOnUiThread(() -> {
                            binding.lblCurrentStatus.setText(R.string.infoKycInviteStatusError);
                            binding.lblInfoLabel.setText(R.string.infoKycInviteStatusErrorDetail);
                        });

                        Exception exception = new Exception(status == null ? "No response from server." : status.getError());
                        progressHandler.onTaskFailure(KYC_STATUS_TASK, exception);
                    }

                    return null;
                });
    }

    /**
     * Intent that opens this screen from the given activity.
     */
    public static Intent getTransitionIntent(Activity fromActivity) {
        return new Intent(fromActivity, CardInfoActivity.class);
    }
}
