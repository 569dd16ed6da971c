/*
 * Shows a WebDialogFragment over a Robolectric activity and checks the WebView inside it: the
 * loaded URL, JavaScript enabled, and the back key stepping through page history. Robolectric
 * neither records WebView history nor delivers key events to the key listener by itself. The test
 * therefore pushes history entries and calls the listener, found by reflection, directly. Each
 * history push follows its loadUrl, so the shadow's back stack matches the pages loaded.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebDialogFragmentTest {
    /**
     * Depth-first search from v, returning the first WebView found or null.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * One press, down then up, handed to the key listener as View.dispatchKeyEvent does
     * (Robolectric's WebView does not); returns whether the key down was taken.
     */
    private static boolean pressBack(WebView webView) {
        // getListenerInfo and its mOnKeyListener field are framework internals; the key listener
        // set on the WebView is stored there.
        Object listenerInfo = ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        boolean taken = listener.onKey(webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The up event's return value is ignored; only the down decides whether the press was
        // taken.
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return taken;
    }

    @Test
    public void showsTheUrlAndBackStepsThroughHistory() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WebDialogFragment.isActivityContext(activity));
        WebDialogFragment.show(activity, "http://localhost/first");
        // Idling runs the pending fragment transaction, so the dialog exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment)
                activity.getFragmentManager().findFragmentByTag("com.elvovia.ad.internal.view.a");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertEquals("http://localhost/first", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // the page loaded, then two links were followed (Robolectric keeps history only when told)
        shadowOf(webView).pushEntryToHistory("http://localhost/first");
        for (String page : new String[]{"second", "third"}) {
            webView.loadUrl("http://localhost/" + page);
            shadowOf(webView).pushEntryToHistory("http://localhost/" + page);
        }
        // one press, one step back
        assertTrue(pressBack(webView));
        // Each taken press calls goBack once, moving from third to second.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("http://localhost/second", webView.getUrl());
        assertTrue(pressBack(webView));
        assertEquals("http://localhost/first", webView.getUrl());
        // with no history left the key goes on to the dialog
        assertFalse(webView.canGoBack());
        // This third press is refused, so the back key is left for the dialog.
        assertFalse(pressBack(webView));
    }
}
