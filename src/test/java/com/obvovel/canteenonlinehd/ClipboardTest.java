/*
 * Checks under Robolectric that Clipboard.CopyText makes the given text the primary clip, read
 * back as the text of item 0. It also checks that the label the package manager loads for the app
 * equals the app_name string resource.
 */
package com.obvovel.canteenonlinehd;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Test
    public void copyTextPutsThePlainTextOnTheClipboard() {
        Context context = RuntimeEnvironment.getApplication();
        Clipboard.CopyText(context, "invite code 42");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Renaming either the manifest label or the app_name string without the other makes this
        // second assertion fail.
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
