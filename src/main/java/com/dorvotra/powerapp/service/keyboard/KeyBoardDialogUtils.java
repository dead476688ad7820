/*
 * Shows a custom keyboard layout in a dialog anchored to the bottom of the window and wires every
 * Button inside it to edit a given EditText. hideSystemSoftKeyboard stops the system keyboard from
 * opening for that field, so calling it before show keeps the two keyboards from appearing
 * together. The dialog is kept in a field so that the close key can dismiss it.
 */
package com.dorvotra.powerapp.service.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dorvotra.yygljar.R;

/**
 * The app's own keyboard, in a dialog at the bottom of the window, typing into an EditText in
 * place of the system keyboard.
 */
public class KeyBoardDialogUtils {

    private final Activity mActivity;
    /**
     * Replaced on every show call; the close key dismisses whichever dialog was created last.
     */
    private Dialog mDialog;

    public KeyBoardDialogUtils(Activity activity) {
        mActivity = activity;
    }

    public void hideSystemSoftKeyboard(EditText editText) {
        // Stops focus from opening the system keyboard; the hide call below closes one that is
        // already showing.
        editText.setShowSoftInputOnFocus(false);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void show(final EditText editText) {
        // Posted to the UI thread so that show can be called from a JavaScript bridge thread or
        // any other thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = new Dialog(mActivity);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View keyboard = mActivity.getLayoutInflater().inflate(R.layout.keyboard_dialog, null);
                bindKeys(keyboard, editText);
                mDialog.setContentView(keyboard);
                Window window = mDialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                // Spans the full width and is only as tall as the keyboard layout.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mDialog.show();
            }
        });
    }

    private void bindKeys(View view, final EditText editText) {
        // Walks the view tree depth first. Containers are only descended into; only leaf Buttons
        // get a listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindKeys(group.getChildAt(i), editText);
            }
            return;
        }
        if (!(view instanceof Button)) {
            return;
        }
        final Button key = (Button) view;
        key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable text = editText.getText();
                // Keys are told apart by id: close dismisses the dialog, delete removes the last
                // character, and every other Button types its own label.
                if (key.getId() == R.id.key_close) {
                    mDialog.dismiss();
                } else if (key.getId() == R.id.key_delete) {
                    // Guards the empty field, where delete(-1, 0) would be out of range.
                    if (text.length() > 0) {
                        text.delete(text.length() - 1, text.length());
                    }
                } else {
                    text.append(key.getText());
                }
            }
        });
    }
}
