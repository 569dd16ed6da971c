/*
 * Closes the held reward dialog fragment whenever the alert button it is attached to is clicked.
 */
package jp.co.valvilio.reward.rewardsdk.dialog;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final RewardDialogFragment dialog;

    DismissClickListener(RewardDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses the fragment held in the field, not the DialogInterface parameter.
        this.dialog.dismiss();
    }
}
