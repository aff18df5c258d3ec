package dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import soltalio.organizer.R;

/**
 * Builds the app's alert dialogs and shows its error codes and snackbars.
 *
 * Every dialog takes the caller's dialog number first. Each caller passes its own constant
 * (1 to 114; the error-code dialog is 0), so a number names one dialog of the app in bug
 * reports; it is not shown.
 * Buttons are given as a string resource and a listener; a resource of 0 leaves the button out
 * and a null listener only closes the dialog. The dialogs are returned unshown so that the
 * caller can set an icon, a title or a view first.
 */
public abstract class DialogHelper {

    /**
     * Error codes read "group-number". The group tells what failed: 1 the database, 2 an action
     * on the screen, 3 a backup or restore file, 4 saving a setting. The number tells the place.
     */
    static int getErrorMessage(String code) {
        int dash = code != null ? code.indexOf('-') : -1;
        String group = dash > 0 ? code.substring(0, dash) : "";
        switch (group) {
            case "1":
                return R.string.text_error_code_database;
            case "2":
                return R.string.text_error_code_action;
            case "3":
                return R.string.text_error_code_backup;
            case "4":
                return R.string.text_error_code_settings;
            default:
                return R.string.text_error_code;
        }
    }

    /**
     * Shows the message of the code's group with the code in it. A screen that is still open
     * gets a dialog; any other context (a receiver, the application) gets a long toast, since
     * a dialog needs a window.
     */
    public static void showErrorCode(String code, Context context) {
        String message = context.getString(getErrorMessage(code), code);
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            createMessageDialog(0, context, message, R.string.action_ok, null).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A dialog with one message and one button.
     */
    public static AlertDialog createMessageDialog(int id, Context context, int message, int button, DialogInterface.OnClickListener listener) {
        return createMessageDialog(id, context, context.getText(message), button, listener);
    }

    public static AlertDialog createMessageDialog(int id, Context context, CharSequence message, int button, DialogInterface.OnClickListener listener) {
        return createDialog(id, context, message, 0, null, 0, null, button, listener, null, null, null);
    }

    /**
     * A dialog with up to three buttons: negative, neutral and positive, in this order.
     */
    public static AlertDialog createDialog(int id, Context context, int message,
                                           int negative, DialogInterface.OnClickListener negativeListener,
                                           int neutral, DialogInterface.OnClickListener neutralListener,
                                           int positive, DialogInterface.OnClickListener positiveListener) {
        return createDialog(id, context, context.getText(message), negative, negativeListener, neutral, neutralListener, positive, positiveListener, null, null, null);
    }

    public static AlertDialog createDialog(int id, Context context, CharSequence message,
                                           int negative, DialogInterface.OnClickListener negativeListener,
                                           int neutral, DialogInterface.OnClickListener neutralListener,
                                           int positive, DialogInterface.OnClickListener positiveListener) {
        return createDialog(id, context, message, negative, negativeListener, neutral, neutralListener, positive, positiveListener, null, null, null);
    }

    /**
     * The dismiss listener runs however the dialog closes: by a button, by back or by a tap
     * outside.
     */
    public static AlertDialog createDialog(int id, Context context, CharSequence message,
                                           int negative, DialogInterface.OnClickListener negativeListener,
                                           int neutral, DialogInterface.OnClickListener neutralListener,
                                           int positive, DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnDismissListener dismissListener) {
        return createDialog(id, context, message, negative, negativeListener, neutral, neutralListener, positive, positiveListener, null, dismissListener, null);
    }

    /**
     * A null message leaves the message out, for a caller that sets its own view.
     */
    public static AlertDialog createDialog(int id, Context context, CharSequence message,
                                           int negative, DialogInterface.OnClickListener negativeListener,
                                           int neutral, DialogInterface.OnClickListener neutralListener,
                                           int positive, DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnShowListener showListener,
                                           DialogInterface.OnDismissListener dismissListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (message != null) {
            builder.setMessage(message);
        }
        if (negative != 0) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (neutral != 0) {
            builder.setNeutralButton(neutral, neutralListener);
        }
        if (positive != 0) {
            builder.setPositiveButton(positive, positiveListener);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        AlertDialog dialog = builder.create();
        if (showListener != null) {
            dialog.setOnShowListener(showListener);
        }
        return dialog;
    }

    /**
     * The snackbar stays until its action is tapped (which also closes it) or another snackbar
     * replaces it, so an error is not missed.
     */
    public static void showSnackbar(View view, CharSequence text, CharSequence action, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(action, listener);
        waitingSnackbar = snackbar;
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar shown) {
                if (waitingSnackbar == shown) {
                    waitingSnackbar = null;
                }
            }
        });
        snackbar.show();
    }

    /**
     * The snackbar waiting for the one on screen to go. The snackbar manager holds a waiting one
     * only weakly, and nothing else refers to it until it shows: a garbage collection meanwhile
     * would lose it, and its message with it. On screen, its view holds it.
     */
    static Snackbar waitingSnackbar;
}
