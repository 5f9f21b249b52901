/*
 * Bridges the platform soft keyboard to the game through a hidden EditText attached to the
 * activity root, so text typed on the keyboard is collected there and sent to a Listener. A global
 * layout listener on the window's decor view records the obscured height and reports the
 * visibility flag that show and hide set. Text changes from the watcher are merged into one
 * onTextChanged call per game tick. Programmatic setText runs on the UI thread and can raise the
 * shared suppress flag so its own change produces no callback. The constructor registers both
 * listeners, and cleanup unregisters them.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.Rect;
import android.icu.text.BreakIterator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Wrap the on-screen keyboard.
 */
public class Osk {
  // Tracks layout changes to update the keyboard height
  public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private GlobalLayoutListener() {}

    @Override
    public void onGlobalLayout() { // Runs on the UI thread
      // The height is measured from the window, but the visibility passed on is the flag set by
      // show and hide, not derived from mHeight.
      mHeight = getRootViewHeight();
      if (!mSuppressEvents)
        mListener.onVisibilityChanged(isVisible());
    }
  }

  // This "editor" is included with the class
  public static class EditText extends AppCompatEditText {
    public EditText(Context context) { super(context); }
    public EditText(Context context, AttributeSet attrs) {
      super(context, attrs);
    }
    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
      super.onSelectionChanged(selStart, selEnd);
      // Keep the cursor pinned to the end of the text.
      setSelection(length());
    }
  }

  // Public interface for the input control
  public interface Listener {
    void onVisibilityChanged(boolean visible);
    void onTextChanged(String text);
  }

  private final Listener mListener;
  private GlobalLayoutListener mLayoutListener = new GlobalLayoutListener();
  private final EditText mTextEditor;
  private final TextWatcher mTextWatcher;
  private boolean mSuppressEvents = false; // Suppress text-watcher events and listener events
  private int mHeight = 0;
  private boolean mIsVisible = false;
  private boolean mHasPostTextTask = false;

  public Osk(Listener listener) {
    mListener = listener;
    GearActivity.getInstance().getWindow().getDecorView().getViewTreeObserver()
      .addOnGlobalLayoutListener(mLayoutListener);
    // Create and maintain a text edit control
    mTextEditor = new EditText(GearActivity.getInstance());
    mTextEditor.setInputType(InputType.TYPE_CLASS_TEXT);
    mTextEditor.setTextIsSelectable(true);
    mTextEditor.setFocusable(true);
    mTextEditor.setFocusableInTouchMode(true);
    // Without this flag the keyboard can open its full-screen extract editor in landscape, which
    // would show the text the hidden editor is meant to keep off screen.
    mTextEditor.setImeOptions(mTextEditor.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Hide it with a translation.
    mTextEditor.setTranslationY(-Float.MAX_VALUE);

    mTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        postTextChanged();
      }
    };
    mTextEditor.addTextChangedListener(mTextWatcher);

    // The Done key is not allowed to close the keyboard; it becomes a newline that reaches the
    // listener like any typed character.
    mTextEditor.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        appendChar('\n');
        return true; // absorbed
      }
      return false; // not absorbed
    });

    ViewGroup rootView = GearActivity.getRoot();
    rootView.addView(mTextEditor);
  }

  public void cleanup() {
    if (mLayoutListener != null){
      GearActivity.getInstance().getWindow().getDecorView().getViewTreeObserver()
        .removeOnGlobalLayoutListener(mLayoutListener);
    }
    mLayoutListener = null;
    mTextEditor.removeTextChangedListener(mTextWatcher);
  }

  public void show() {
    mIsVisible = true;
    // Resetting the text to itself lets the EditText override move the cursor to the end; with
    // suppression off, the watcher also reports the current text.
    mTextEditor.setText(mTextEditor.getText()); // Move to end of current text
    mTextEditor.requestFocus();
    mTextEditor.performClick();
    InputMethodManager imm = (InputMethodManager) GearActivity.getInstance()
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    // viewClicked is sent before showSoftInput so the input method treats the hidden editor as the
    // view the user touched.
    imm.viewClicked(mTextEditor);
    imm.showSoftInput(mTextEditor, 0);
  }

  public void hide() {
    mIsVisible = false;
    mTextEditor.clearFocus();
    InputMethodManager imm = (InputMethodManager) GearActivity.getInstance()
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);
  }

  public void setText(String text) {
    setText(text, true);
  }

  /**
   * afterTextChanged runs inside mTextEditor.setText, so postTextChanged sees the flag while it is
   * set; the flag is then cleared, whatever its value was before.
   */
  public void setText(final String text, final boolean suppressEvents) {
    GameLoop.RunOnUIThread(() -> {
      Osk.this.setSuppressEvents(suppressEvents);
      mTextEditor.setText(text);
      mTextEditor.setSelection(mTextEditor.length());
      Osk.this.setSuppressEvents(false);
    });
  }

  public void appendChar(final char c) {
    // Text is read and written in one UI-thread task, so characters appended back to back from
    // another thread all stay; events stay on so the listener hears about it.
    GameLoop.RunOnUIThread(() -> setText(getText() + c, false));
  }

  public void dropLastChar() {
    String s = getText();
    if (s.length() <= 0)
      return;
    // Remove the last user-perceived character, not just the last char
    BreakIterator boundary = BreakIterator.getCharacterInstance();
    boundary.setText(s);
    setText(s.substring(0, boundary.preceding(boundary.last())), false);
  }

  public boolean isVisible() { return mIsVisible; }

  public void setSuppressEvents(boolean suppress) {
    mSuppressEvents = suppress;
  }

  public int getHeight() { return mHeight; }

  public String getText() {
    return mTextEditor.getText().toString();
  }

  ///
  // Private
  ///

  private int getRootViewHeight() {
    View rootView = GearActivity.getView();
    if (rootView != null) {
      Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      // For a root 2000 pixels high whose visible frame ends at 1200, the height is 800. The clamp
      // keeps it between 0 and the root height.
      return Math.min(Math.max(rootView.getHeight() - r.bottom, 0), rootView.getHeight());
    }
    else
      return 0;
  }

  /**
   * Several edits in one tick schedule only one task, which then reads the latest text. The lock
   * guards mHasPostTextTask between the UI thread and the game tick.
   */
  private void postTextChanged() {
    synchronized(this) {
      if (mSuppressEvents)
        return;
      if (mHasPostTextTask)
        return;
      mHasPostTextTask = true;
      GameLoop.RunOnNextTick(() -> {
        synchronized (Osk.this) {
          // The flag is cleared before the listener runs, so text changed during the callback
          // schedules a new task instead of being dropped.
          mHasPostTextTask = false;
          mListener.onTextChanged(getText());
        }
      });
    }
  }
}
