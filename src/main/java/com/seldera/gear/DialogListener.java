/*
 * Passes a dialog's outcome to native code: a click or a cancel queues the stored dialog id and
 * result code for the loop thread's next tick.
 */
package com.seldera.gear;

import android.content.DialogInterface;

class DialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
   final GameLoop loop;
   int m_dialogId;
   int m_result;

   public DialogListener(GameLoop loop, int dialogId, int result) {
      this.loop = loop;
      this.m_dialogId = dialogId;
      this.m_result = result;
   }

   public void report() {
      GameLoop.RunOnNextTick(() -> {
         GameLoop theLoop = GameLoop.s_theLoop;
         if (theLoop != null) {
            theLoop.nativeDialogResult(this.m_dialogId, this.m_result);
         }
      });
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      this.report();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The pressed button is ignored, because ShowDialog gives each button its own listener with
      // a fixed result code.
      this.report();
   }
}
