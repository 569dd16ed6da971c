package jp.co.valvilio.reward.rewardsdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

/**
 * {@link DialogFragment} showing an alert whose title and message are read
 * from its arguments, with a button that closes it.
 */
public class RewardDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        // Config values are argument keys, not display text; the title is looked up in the
        // arguments under that key.
        builder.setTitle(args.getString(ConfigProvider.getInstance().get("rewarddialogtitle")));
        // Fails with a null-pointer error if no arguments were set, since args is used unchecked.
        builder.setMessage(args.getString(ConfigProvider.getInstance().get("rewarddialogmessage")));
        // Here the config value is the label itself, used directly as the close button's text.
        builder.setPositiveButton(ConfigProvider.getInstance().get("rewarduiclose"),
                new DismissClickListener(this));
        return builder.create();
    }
}
