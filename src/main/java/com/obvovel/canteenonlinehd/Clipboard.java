/*
 * Copies a string to the Android system clipboard as plain text labelled "text", and does nothing
 * when the clipboard service cannot be obtained.
 */
package com.obvovel.canteenonlinehd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard
{
    static public void CopyText(Context context, String text)
    {
        ClipboardManager    clipMan;
        clipMan = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipMan != null)
        {
            ClipData    clipData = ClipData.newPlainText("text", text);
            clipMan.setPrimaryClip(clipData);
        }
    }
}
