/*
 * Lets a signed-in user change the account password. The three fields feed updateButtonState
 * through the TextWatcher callbacks, and the button calls attemptChangePassword, which hashes the
 * stored token and both passwords and asks taskManager to start the request. The running request
 * is tracked in pendingRequest, which is set either by onTaskStarted or, in onStart, by looking up
 * task id 5 in taskManager, and it drives the waiting overlay through updateWaitingView.
 * onTaskFinished closes the screen on success or shows the error in a snackbar, then clears
 * pendingRequest. focusRequested is kept in the saved state so the first-start focus runs only
 * once per screen, even across recreation.
 */
package soltalio.organizer.activity.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.server.ChangePasswordRequest;
import app.server.NetworkTask;
import app.util.HashUtils;
import app.util2.EditTexts;
import app.util2.StringUtils;

import soltalio.organizer.R;

import dialog.DialogHelper;

import app.base.BaseActivity;

public class WebChangePasswordActivity extends BaseActivity implements View.OnClickListener, TextWatcher
{
    /**
     * Root layout used as the anchor view for error snackbars.
     */
    RelativeLayout container;
    /**
     * True once onStart has run its first-start focus step; it is saved under key "a" so a
     * recreated instance does not focus and open the keyboard again.
     */
    boolean focusRequested;
    EditText currentPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    Button changePasswordButton;
    /**
     * Change-password request this screen is waiting on, or null; while it is non-null the waiting
     * overlay is shown.
     */
    ChangePasswordRequest pendingRequest;
    RelativeLayout waitingContainer;

    public static Intent createIntent( Context context)
    {
        return new Intent( context, WebChangePasswordActivity.class);
    }
    /**
     * Shows waitingContainer while pendingRequest is non-null and sets it to GONE otherwise, so it
     * must be called after every change to pendingRequest.
     */
    void updateWaitingView()
    {
        int visibility = View.GONE;

        if (pendingRequest != null)
        {
            visibility = View.VISIBLE;
        }

        waitingContainer.setVisibility(visibility);
    }
    @Override
    public void onTaskStarted(NetworkTask task)
    {
        super.onTaskStarted(task);

        // Only tasks of type 5 are taken as the change-password request, and other tasks only
        // reach the base class. Unlike the login screen, a new type-5 task replaces any request
        // already held.
        if (task.getType() == 5)
        {
            pendingRequest = (ChangePasswordRequest) task;
            updateWaitingView();
        }
    }
    @Override
    public void afterTextChanged(Editable editable)
    {
        updateButtonState();
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }
    @Override
    protected int getScreenName()
    {
        return 32;
    }
    @Override
    public void onTaskFinished(NetworkTask task)
    {
        super.onTaskFinished(task);

        // The identity check ignores finishes from other tasks and from any type-5 task that was
        // never adopted.
        if (task == pendingRequest)
        {
            ChangePasswordRequest request = (ChangePasswordRequest) task;

            // isFinished() returning true counts as success and closes the screen; any other
            // outcome is treated as an error.
            if (request.isFinished())
            {
                finishWithTransition(true);
            }
            else
            {
                // The snackbar is shown only when isActiveState() is true, but pendingRequest is
                // still cleared below either way.
                if (isActiveState())
                {
                    String message = task.describeError(this);

                    // describeError may return null, and in that case the generic unknown-error
                    // text is shown.
                    if (message == null) message = getString(R.string.text_error_unknown_error);

                    // The OK listener does nothing of its own.
                    DialogHelper.showSnackbar(container, message, getString(R.string.action_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                        }
                    });
                }
            }

            // Cleared after both success and failure, so the overlay hides and a later attempt can
            // be tracked.
            pendingRequest = null;
            updateWaitingView();
        }
    }
    @Override
    public void onBackPressed()
    {
        finishWithTransition(true);
    }
    @Override
    public void onClick(View view)
    {
        // The keyboard is hidden on every click before the click is dispatched.
        hideKeyboard();

        if (view == changePasswordButton)
        {
            attemptChangePassword();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_change_password);

        focusRequested = false;

        if (savedInstanceState != null)
        {
            // Restores whether the first focus was already done, so onStart does not request it
            // again after recreation.
            focusRequested = savedInstanceState.getBoolean("a");
        }

        container = findViewById(R.id.awcp_container);

        currentPasswordField = findViewById(R.id.awcp_password_edit_text);
        currentPasswordField.addTextChangedListener(this);

        newPasswordField = findViewById(R.id.awcp_new_password_edit_text);
        newPasswordField.addTextChangedListener(this);

        confirmPasswordField = findViewById(R.id.awcp_confirm_password_edit_text);
        confirmPasswordField.addTextChangedListener(this);

        changePasswordButton = findViewById(R.id.awcp_change_password_button);
        changePasswordButton.setOnClickListener(this);

        waitingContainer = findViewById(R.id.awcp_waiting_container);

        // Syncs the overlay and the button with the current state before onStart can reattach a
        // running request.
        updateWaitingView();
        updateButtonState();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up navigation finishes the screen the same way the back button does.
        if (id == android.R.id.home)
        {
            finishWithTransition(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("a", focusRequested);
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        // Adopts a change-password task that taskManager still holds under id 5, registers this
        // activity as its listener and shows the overlay.
        if (pendingRequest == null)
        {
            ChangePasswordRequest request = (ChangePasswordRequest) taskManager.findTaskById(5);

            if (request != null)
            {
                pendingRequest = request;

                pendingRequest.addListener(this);

                updateWaitingView();

                onRequestAttached(pendingRequest);
            }
        }

        // The current-password field gets focus and the keyboard only on the first start, and only
        // when no request is running.
        if (!focusRequested)
        {
            focusRequested = true;

            if (pendingRequest == null)
            {
                EditTexts.requestFocusAndShowKeyboard(currentPasswordField);
            }
        }
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }
    void onRequestAttached(ChangePasswordRequest request)
    {

    }
    /**
     * Validates in this order: a non-empty stored token, a non-empty current password, and a
     * non-empty new password equal to the confirmation. If any of these fails, it returns without
     * showing anything. The token is hashed with digestLowercase, and each password with
     * digestPair keyed by that hash. The raw token and the three hashes go to
     * taskManager.startChangePassword. pendingRequest is not set here; onTaskStarted sets it for
     * type-5 tasks.
     */
    void attemptChangePassword()
    {
        boolean startChangePassword = false;

        String message = null;

        String logedInDeviceId = settings.getToken();

        if ((logedInDeviceId != null) && (!logedInDeviceId.isEmpty()))
        {
            String currentPassword = currentPasswordField.getText().toString();

            if ((currentPassword != null) && (!currentPassword.isEmpty()))
            {
                String newPassowrd = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                if ((newPassowrd != null) && (!newPassowrd.isEmpty()) && (StringUtils.equalStrings(newPassowrd, confirmPassword)))
                {
                    String deviceIdHash = HashUtils.digestLowercase(logedInDeviceId);

                    if ((deviceIdHash != null) && (!deviceIdHash.isEmpty()))
                    {
                        String currentPasswordHash = HashUtils.digestPair(deviceIdHash, currentPassword);

                        if ((currentPasswordHash != null) && (!currentPasswordHash.isEmpty()))
                        {
                            String newPasswordHash = HashUtils.digestPair(deviceIdHash, newPassowrd);

                            if ((currentPasswordHash != null) && (!currentPasswordHash.isEmpty()))
                            {
                                // Only one change-password task may run at a time. If id 5 is
                                // already present, an error code is shown instead of starting
                                // another.
                                if (taskManager.findTaskById(5) == null)
                                {
                                    startChangePassword = true;

                                    taskManager.startChangePassword(logedInDeviceId, deviceIdHash, currentPasswordHash, newPasswordHash, this);
                                }
                                else
                                {
                                    message = "2-100";
                                }
                            }
                            else
                            {
                                message = "2-96";
                            }
                        }
                        else
                        {
                            message = "2-96";
                        }
                    }
                    else
                    {
                        message = "2-95";
                    }
                }
            }
        }

        // empty or mismatching input shows nothing; only failures after validation report a code
        if ((!startChangePassword) && (message != null))
        {
            DialogHelper.showErrorCode(message, this);
        }
    }
    /**
     * Hides the keyboard through whichever of the three fields has focus; if none is focused,
     * nothing happens.
     */
    void hideKeyboard()
    {
        if (currentPasswordField.isFocused()) EditTexts.hideKeyboard(currentPasswordField);
        if (newPasswordField.isFocused()) EditTexts.hideKeyboard(newPasswordField);
        if (confirmPasswordField.isFocused()) EditTexts.hideKeyboard(confirmPasswordField);
    }
    /**
     * Enables the button only when all three fields are non-empty and the confirmation equals the
     * new password. For example, a new password "abc1" with confirmation "abc" stays disabled at
     * half alpha. It does not look at the stored token, which attemptChangePassword checks on
     * click.
     */
    void updateButtonState()
    {
        boolean enable = false;

        String currentPassword = currentPasswordField.getText().toString();

        if ((currentPassword != null) && (currentPassword.length() > 0))
        {
            String newPassword = newPasswordField.getText().toString();

            if ((newPassword != null) && (newPassword.length() > 0))
            {
                String confirmPassword = confirmPasswordField.getText().toString();

                if ((confirmPassword != null) && (confirmPassword.length() > 0))
                {
                    if (confirmPassword.equals(newPassword))
                    {
                        enable = true;
                    }
                }
            }
        }

        changePasswordButton.setEnabled(enable);
        changePasswordButton.setAlpha(enable ? 1.0F : 0.5F);
    }
}
