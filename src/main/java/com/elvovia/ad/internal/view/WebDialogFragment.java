/*
 * Opens a URL in a full-screen translucent dialog that holds a WebView with JavaScript enabled.
 * show() stores the URL in the fragment's arguments under URL_KEY and adds the fragment to the
 * Activity's fragment manager. onCreateDialog later builds the WebView, reads the URL back from
 * those arguments and loads it.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WebDialogFragment extends DialogFragment {

    private static final String TAG = "com.elvovia.ad.internal.view.a";

    private static final String URL_KEY = TAG + "bundle.key.url";

    /**
     * Activityのインスタンスであるかチェックする
     */
    public static boolean isActivityContext(@NonNull final Context context) {
        // show() casts its context to Activity, so a context that passes this check is the kind
        // show() needs.
        return context instanceof Activity;
    }

    public static void show(@NonNull final Context context, @NonNull final String url) {
        Activity activity = (Activity)context;
        WebDialogFragment webDialogFragment = new WebDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        webDialogFragment.setArguments(bundle);
        webDialogFragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final WebView webView = new WebView(getActivity());
        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                // Back steps through the page history first, once a press (on key down); only
                // when there is none is the key left to the dialog, which then closes.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        final Bundle bundle = getArguments();
        // Without arguments the dialog still opens, showing an empty WebView.
        if (bundle != null) {
            webView.loadUrl(bundle.getString(URL_KEY));
        }
        // Create the Dialog here
        Dialog dialog = new Dialog(
                getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        return dialog;
    }
}
