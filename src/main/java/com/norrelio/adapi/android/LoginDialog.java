/*
 * Builds a password prompt in code: a masked text field with OK and Cancel buttons below it.
 * Cancel cancels the dialog, and the OK action comes only from setOnOkClickListener. show(int) can
 * start a Countdown thread when the dialog appears, and its completion cancels the dialog.
 * onDetachedFromWindow interrupts that thread and hides the soft keyboard, and getPassword reads
 * the entered text.
 */
package com.norrelio.adapi.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norrelio.util.Countdown;

/**
 * Dialog asking for a password
 */
public class LoginDialog extends Dialog {
    private Button OkButton;
    private Button CancelButton;
    private EditText PasswordBox;
    private Thread mThread;

    public String getPassword() {
        // Returns "" until the user types, since the field is cleared in the constructor.
        return PasswordBox.getText().toString();
    }

    public void setOnOkClickListener(View.OnClickListener listener) {
        // OK has no handler of its own, so without this call pressing it does nothing and the
        // dialog stays open.
        OkButton.setOnClickListener(listener);
    }

    public LoginDialog(AdapiActivity ctx) {
        super(ctx);
        setTitle(MultiLangStrings.getString(ctx, "Password"));
        RelativeLayout mainLay = new RelativeLayout(ctx);

        PasswordBox = new EditText(ctx);
        PasswordBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PasswordBox.setText("");

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Each view gets an id so the BELOW and RIGHT_OF rules can refer to it; the three ids must
        // differ for the layout to resolve.
        PasswordBox.setId(22);
        PasswordBox.setLayoutParams(param);

        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.BELOW, PasswordBox.getId());
        OkButton = new Button(ctx);
        OkButton.setText(android.R.string.ok);
        OkButton.setId(33);
        OkButton.setLayoutParams(param);

        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.BELOW, PasswordBox.getId());
        // Cancel sits below the field and to the right of OK.
        param.addRule(RelativeLayout.RIGHT_OF, OkButton.getId());
        CancelButton = new Button(ctx);
        CancelButton.setText(android.R.string.cancel);
        CancelButton.setId(44);
        CancelButton.setLayoutParams(param);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginDialog.this.cancel();
            }
        });

        mainLay.addView(PasswordBox);
        mainLay.addView(OkButton);
        mainLay.addView(CancelButton);

        setContentView(mainLay);
    }

    public void show(final int timeout) {
        // A timeout of zero or less shows the dialog with no countdown, but a show listener set by
        // an earlier positive call stays attached.
        if (timeout > 0) {
            setOnShowListener(new OnShowListener() {

                public void onShow(DialogInterface dialog) {
                    mThread = new Thread(new Countdown(timeout, 1000, new Countdown.CountdownCallback() {

                        public void onInterrupted() {
                        }

                        public void onCompleted() {
                            // The identity check stops a countdown from an earlier showing, whose
                            // thread is no longer mThread, from cancelling a later one.
                            if (LoginDialog.this.isShowing() && Thread.currentThread() == mThread) {
                                LoginDialog.this.cancel();
                            }
                        }

                        public void onTick(int timeLeft) {
                        }

                    }));
                    mThread.start();
                }
            });
        }

        show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mThread != null) {
            // Interrupting and clearing mThread also makes any still-running countdown fail the
            // identity check in onCompleted.
            mThread.interrupt();
            mThread = null;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the password field's window token, since that field is the
        // dialog's only text input.
        imm.hideSoftInputFromWindow(PasswordBox.getWindowToken(), 0);
    }

}
