/*
 * Creates an account. The login, password and confirmation fields plus the licence and privacy
 * check boxes gate the create-account button through updateButtonState. The button calls
 * attemptRegistration, which hashes the login and password, collects the device language and time
 * zone, and asks taskManager to start the registration. The running request lives in
 * pendingRequest, taken from onTaskStarted or, in onStart, from taskManager under id 3, in which
 * case fillFields refills the form. onTaskFinished closes the screen on success; otherwise it maps
 * the request's two error codes to a message in an indefinite snackbar, then clears pendingRequest
 * and hides the waiting overlay.
 */
package soltalio.organizer.activity.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.server.NetworkTask;
import app.server.RegisterUserRequest;
import app.util.HashUtils;
import app.util2.EditTexts;
import app.util2.StringUtils;

import soltalio.organizer.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import dialog.DialogHelper;

import app.base.BaseActivity;

public class WebRegistrationActivity extends BaseActivity implements View.OnClickListener, TextWatcher
{
    /**
     * Root layout the error snackbar is attached to.
     */
    RelativeLayout container;
    /**
     * True after the first-start focus has run; it is saved under key "a" so it survives
     * recreation.
     */
    boolean focusRequested;
    EditText loginField;
    EditText passwordField;
    EditText confirmPasswordField;
    CheckBox licenceCheckBox;
    CheckBox privacyCheckBox;
    Button createAccountButton;
    /**
     * Registration being waited for, or null; while it is non-null, waitingContainer is visible.
     */
    RegisterUserRequest pendingRequest;
    RelativeLayout waitingContainer;

    public static Intent createIntent( Context context)
    {
        return new Intent( context, WebRegistrationActivity.class);
    }
    /**
     * Must be called after every change to pendingRequest to keep the overlay in step with it.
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

        // Any type-3 task becomes the tracked request and replaces one already held.
        if (task.getType() == 3)
        {
            pendingRequest = (RegisterUserRequest) task;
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
        return 30;
    }
    @Override
    public void onTaskFinished(NetworkTask task)
    {
        super.onTaskFinished(task);

        // Only the tracked request is handled here; other tasks go only to the base class.
        if (task == pendingRequest)
        {
            final RegisterUserRequest request = (RegisterUserRequest) task;

            if (request.isFinished())
            {
                finishWithTransition(true);
            }
            else
            {
                // Starts from the unknown-error text, which stays for any code pair not matched
                // below, for example error code 2 with secondary code 5.
                String message = getString(R.string.text_error_unknown_error);

                // error type 1: no connection, error type 2: the server answered with an error code
                switch (request.getErrorCode())
                {
                    case 1:
                    {
                        message = getString(R.string.text_error_no_connection);

                        break;
                    }
                    case 2:
                    {
                        switch (request.getErrorCode2())
                        {
                            case 1:
                            {
                                message = getString(R.string.text_error_server_unavailable);

                                break;
                            }
                            case 2:
                            {
                                message = getString(R.string.text_error_server_under_maintenance);

                                // When a blocked-till time is present, the generic maintenance
                                // text is replaced by one that includes that time's formatted date
                                // and time.
                                if (request.getBlockedTill() != null) message = getString(R.string.text_error_server_under_maintenance_till_date_time, dateFormats.formatDate(request.getBlockedTill(), true), dateFormats.formatTime(request.getBlockedTill(), true, false));

                                break;
                            }
                            case 3:
                            {
                                message = getString(R.string.text_error_no_access);

                                break;
                            }
                            case 4:
                            {
                                // Without a blocked-till time, this case keeps the unknown-error
                                // text.
                                if (request.getBlockedTill() != null) message = getString(R.string.text_error_ip_blocked, dateFormats.formatDate(request.getBlockedTill(), true), dateFormats.formatTime(request.getBlockedTill(), true, false));

                                break;
                            }
                            case 200:
                            {
                                message = getString(R.string.text_error_user_is_already_registered);

                                break;
                            }
                        }

                        break;
                    }
                }

                // The snackbar is LENGTH_INDEFINITE, so it stays until its action or another
                // dismissal. It is skipped when isActiveState() is false, but pendingRequest is
                // still cleared.
                if (isActiveState())
                {
                    Snackbar snackBar = Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE);

                    snackBar.setAction(R.string.action_ok, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // For the 2/200 code pair, the OK action moves focus back to the login
                            // field through focusWithKeyboardOptionalEnd.
                            if (request.getErrorCode() == 2)
                            {
                                if (request.getErrorCode2() == 200)
                                {
                                    EditTexts.focusWithKeyboardOptionalEnd(loginField, true);
                                }
                            }
                        }
                    });

                    snackBar.show();
                }
            }

            // Cleared after success or failure, so the overlay hides and a new attempt can be
            // tracked.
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
        hideKeyboard();

        // Toggling a check box fires no TextWatcher callback, so the button is recomputed here.
        if (view == licenceCheckBox || view == privacyCheckBox)
        {
            updateButtonState();
        }
        else if (view == createAccountButton)
        {
            attemptRegistration();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_registration);

        focusRequested = false;

        if (savedInstanceState != null)
        {
            focusRequested = savedInstanceState.getBoolean("a");
        }

        container = findViewById(R.id.awr_container);

        loginField = findViewById(R.id.awr_login_edit_text);
        loginField.addTextChangedListener(this);

        passwordField = findViewById(R.id.awr_password_edit_text);
        passwordField.addTextChangedListener(this);

        confirmPasswordField = findViewById(R.id.awr_confirm_password_edit_text);
        confirmPasswordField.addTextChangedListener(this);

        licenceCheckBox = findViewById(R.id.awr_licence_check_box);
        licenceCheckBox.setOnClickListener(this);

        // Makes links inside the check box text clickable.
        licenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        privacyCheckBox = findViewById(R.id.awr_privacy_check_box);
        privacyCheckBox.setOnClickListener(this);

        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        createAccountButton = findViewById(R.id.awr_create_account_button);
        createAccountButton.setOnClickListener(this);

        waitingContainer = findViewById(R.id.awr_waiting_container);

        updateWaitingView();
        updateButtonState();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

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

        // Picks up a registration that taskManager still holds under id 3, listens to it, shows
        // the overlay and refills the form.
        if (pendingRequest == null)
        {
            RegisterUserRequest request = (RegisterUserRequest) taskManager.findTaskById(3);

            if (request != null)
            {
                pendingRequest = request;

                pendingRequest.addListener(this);

                updateWaitingView();

                fillFields(pendingRequest);
            }
        }

        if (!focusRequested)
        {
            focusRequested = true;

            // The login field is auto-focused only on the first start, and only when no
            // registration is running.
            if (pendingRequest == null)
            {
                EditTexts.requestFocusAndShowKeyboard(loginField);
            }
        }
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }
    void hideKeyboard()
    {
        if (loginField.isFocused()) EditTexts.hideKeyboard(loginField);
        if (passwordField.isFocused()) EditTexts.hideKeyboard(passwordField);
        if (confirmPasswordField.isFocused()) EditTexts.hideKeyboard(confirmPasswordField);
    }
    /**
     * Needs a non-empty login, a non-empty password and a matching confirmation, and otherwise
     * returns without any message. The six-character minimum and the check boxes are enforced only
     * by updateButtonState. Each later step that yields a null or empty value (login hash,
     * password hash, language, time zone, zone id) reports its own error code instead of starting.
     */
    void attemptRegistration()
    {
        boolean startRegiatration = false;

        String message = null;

        String email = loginField.getText().toString();

        if ((email != null) && (!email.isEmpty()))
        {
            String password = passwordField.getText().toString();

            if ((password != null) && (!password.isEmpty()))
            {
                String confirmPassword = confirmPasswordField.getText().toString();

                if ((confirmPassword != null) && (!confirmPassword.isEmpty()) && (StringUtils.equalStrings(password, confirmPassword)))
                {
                    String loginHash = HashUtils.digestLowercase(email);

                    if ((loginHash != null) && (!loginHash.isEmpty()))
                    {
                        String passwordHash = HashUtils.digestPair(loginHash, password);

                        if ((passwordHash != null) && (!passwordHash.isEmpty()))
                        {
                            String languageCode = getResources().getConfiguration().locale.getLanguage();

                            if ((languageCode != null) && (!languageCode.isEmpty()))
                            {
                                TimeZone timeZone = TimeZone.getDefault();

                                if (timeZone != null)
                                {
                                    String timezoneCode = timeZone.getID();

                                    if ((timezoneCode != null) && (!timezoneCode.isEmpty()))
                                    {
                                        // getRawOffset is the zone's standard offset without
                                        // daylight saving. For example, 3600000 ms becomes 3600
                                        // seconds, and -18000000 ms becomes -18000.
                                        int offsetMilliseconds = timeZone.getRawOffset();

                                        int offsetSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(offsetMilliseconds);

                                        // Only one registration under id 3 may run; a second
                                        // attempt shows an error code instead.
                                        if (taskManager.findTaskById(3) == null)
                                        {
                                            startRegiatration = true;

                                            // pendingRequest is not set here; onTaskStarted sets
                                            // it when a type-3 task starts.
                                            taskManager.startRegistration(email, password, loginHash, passwordHash, languageCode, timezoneCode, offsetSeconds, this);
                                        }
                                        else
                                        {
                                            message = "2-78";
                                        }
                                    }
                                    else
                                    {
                                        message = "2-94";
                                    }
                                }
                                else
                                {
                                    message = "2-93";
                                }
                            }
                            else
                            {
                                message = "2-92";
                            }
                        }
                        else
                        {
                            message = "2-77";
                        }
                    }
                    else
                    {
                        message = "2-91";
                    }
                }
            }
        }

        // empty or mismatching input shows nothing; only failures after validation report a code
        if ((!startRegiatration) && (message != null))
        {
            DialogHelper.showErrorCode(message, this);
        }
    }
    /**
     * Enables the button only when the login is non-empty, the password and confirmation are each
     * at least 6 characters and equal, and both check boxes are ticked. For example, "abc12" in
     * both fields (5 characters) keeps it disabled at alpha 0.5, while "abc123" with both boxes
     * ticked enables it.
     */
    void updateButtonState()
    {
        boolean enable = false;

        String email = loginField.getText().toString();

        if ((email != null) && (email.length() > 0))
        {
            String password = passwordField.getText().toString();

            if ((password != null) && (password.length() >= 6))
            {
                String confirmPassword = confirmPasswordField.getText().toString();

                if ((confirmPassword != null) && (confirmPassword.length() >= 6))
                {
                    if (confirmPassword.equals(password))
                    {
                        if (licenceCheckBox.isChecked())
                        {
                            if (privacyCheckBox.isChecked())
                            {
                                enable = true;
                            }
                        }
                    }
                }
            }
        }

        createAccountButton.setEnabled(enable);
        createAccountButton.setAlpha(enable ? 1.0F : 0.5F);
    }
    /**
     * Copies request.firstName into the login field and request.lastName into both password
     * fields, ticks both boxes and recomputes the button. Each setText also fires
     * afterTextChanged.
     */
    void fillFields(RegisterUserRequest request)
    {
        loginField.setText(request.firstName);

        passwordField.setText(request.lastName);

        confirmPasswordField.setText(request.lastName);

        licenceCheckBox.setChecked(true);

        privacyCheckBox.setChecked(true);

        updateButtonState();
    }
}
