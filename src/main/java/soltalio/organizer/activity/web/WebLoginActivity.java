/*
 * Signs a user in with email and password. The two fields and the licence and privacy check boxes
 * gate the login button through updateLoginButton, and the button calls attemptLogin, which hashes
 * the email and password and asks taskManager to start the login. The running request is held in
 * pendingRequest, taken either from onTaskStarted or, in onStart, from taskManager under id 4; in
 * the second case fillFields copies its email and password back into the form. pendingRequest
 * drives the waiting overlay, and onTaskFinished closes the screen on success or shows the error
 * in a snackbar before clearing it.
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

import app.server.LoginUserRequest;
import app.server.NetworkTask;
import app.util.HashUtils;
import app.util2.EditTexts;

import soltalio.organizer.R;

import dialog.DialogHelper;

import app.base.BaseActivity;

public class WebLoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher
{
    /**
     * Root layout that anchors the error snackbar.
     */
    RelativeLayout container;
    /**
     * Set once the first-start focus has run; it is saved under key "a" so it survives recreation.
     */
    boolean focusRequested;
    EditText emailField;
    EditText passwordField;
    CheckBox licenceCheckBox;
    CheckBox privacyCheckBox;
    Button loginButton;
    /**
     * Login request being waited for, or null.
     */
    LoginUserRequest pendingRequest;
    RelativeLayout waitingContainer;

    public static Intent createIntent( Context context)
    {
        return new Intent( context, WebLoginActivity.class);
    }
    /**
     * The overlay is visible exactly while pendingRequest is non-null, so call this after each
     * change to pendingRequest.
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

        // Adopts a type-4 task only when nothing is pending yet, so a second start notification
        // does not replace the request already tracked.
        if (pendingRequest == null)
        {
            if (task.getType() == 4)
            {
                pendingRequest = (LoginUserRequest) task;
                updateWaitingView();
            }
        }
    }
    @Override
    public void afterTextChanged(Editable editable)
    {
        updateLoginButton();
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }
    @Override
    protected int getScreenName()
    {
        return 31;
    }
    @Override
    public void onTaskFinished(NetworkTask task)
    {
        super.onTaskFinished(task);

        // Only the adopted request is handled here; other finished tasks are left to the base
        // class.
        if (task == pendingRequest)
        {
            final LoginUserRequest request = (LoginUserRequest) task;

            // A finished request means the login succeeded, so the screen closes.
            if (request.isFinished())
            {
                finishWithTransition(true);
            }
            else
            {
                if (isActiveState())
                {
                    // Falls back to the generic unknown-error text when describeError returns
                    // null. Nothing is shown unless isActiveState() is true.
                    String message = task.describeError(this);

                    if (message == null) message = getString(R.string.text_error_unknown_error);

                    DialogHelper.showSnackbar(container, message, getString(R.string.action_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // the server rejected the login itself, so let the user correct it
                            if (request.getErrorCode() == 2)
                            {
                                if (request.getErrorCode2() == 201)
                                {
                                    EditTexts.focusWithKeyboardOptionalEnd(emailField, true);
                                }
                            }
                        }
                    });
                }
            }

            // Cleared on both success and failure, which hides the overlay.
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

        // Check box clicks come through here because toggling a box fires no text change, so the
        // button state is recomputed explicitly.
        if (view == licenceCheckBox || view == privacyCheckBox)
        {
            updateLoginButton();
        }
        else if (view == loginButton)
        {
            attemptLogin();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_login);

        focusRequested = false;

        if (savedInstanceState != null)
        {
            focusRequested = savedInstanceState.getBoolean("a");
        }

        container = findViewById(R.id.awl_container);

        emailField = findViewById(R.id.awl_email_edit_text);
        emailField.addTextChangedListener(this);

        passwordField = findViewById(R.id.awl_password_edit_text);
        passwordField.addTextChangedListener(this);

        licenceCheckBox = findViewById(R.id.awr_licence_check_box);
        licenceCheckBox.setOnClickListener(this);

        // LinkMovementMethod makes links inside the check box text clickable.
        licenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        privacyCheckBox = findViewById(R.id.awr_privacy_check_box);
        privacyCheckBox.setOnClickListener(this);

        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        loginButton = findViewById(R.id.awl_login_button);
        loginButton.setOnClickListener(this);

        waitingContainer = findViewById(R.id.awl_waiting_container);

        updateWaitingView();
        updateLoginButton();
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

        // Adopts a login still running in taskManager under id 4, listens to it, shows the overlay
        // and refills the form from it.
        if (pendingRequest == null)
        {
            LoginUserRequest request = (LoginUserRequest) taskManager.findTaskById(4);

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

            // The email field gets focus and the keyboard only on the first start, and only if no
            // login is running.
            if (pendingRequest == null)
            {
                EditTexts.requestFocusAndShowKeyboard(emailField);
            }
        }
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }
    void hideKeyboard()
    {
        if (emailField.isFocused()) EditTexts.hideKeyboard(emailField);
        if (passwordField.isFocused()) EditTexts.hideKeyboard(passwordField);
    }
    /**
     * Requires a non-empty email and password and otherwise does nothing. The check boxes are not
     * checked here, only through the button's enabled state. The email is hashed with
     * digestLowercase and the password with digestPair keyed by that hash, and both the raw and
     * the hashed values go to taskManager.startLogin.
     */
    void attemptLogin()
    {
        boolean startLogin = false;

        String message = null;

        String email = emailField.getText().toString();

        if ((email != null) && (!email.isEmpty()))
        {
            String password = passwordField.getText().toString();

            if ((password != null) && (!password.isEmpty()))
            {
                String loginHash = HashUtils.digestLowercase(email);

                if ((loginHash != null) && (!loginHash.isEmpty()))
                {
                    String passwordHash = HashUtils.digestPair(loginHash, password);

                    if ((passwordHash != null) && (!passwordHash.isEmpty()))
                    {
                        // A login already held under id 4 blocks a second one, and an error code
                        // is shown instead.
                        if (taskManager.findTaskById(4) == null)
                        {
                            startLogin = true;

                            taskManager.startLogin(email, password, loginHash, passwordHash, this);
                        }
                        else
                        {
                            message = "2-97";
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

        // empty input shows nothing; only failures after validation report a code
        if ((!startLogin) && (message != null))
        {
            DialogHelper.showErrorCode(message, this);
        }
    }
    /**
     * Enables the button only with a non-empty email, a non-empty password and both check boxes
     * ticked. For example, filled fields with only the licence box ticked leave it disabled at
     * alpha 0.5.
     */
    void updateLoginButton()
    {
        boolean enable = false;

        String email = emailField.getText().toString();

        if ((email != null) && (email.length() > 0))
        {
            String password = passwordField.getText().toString();

            if ((password != null) && (password.length() > 0))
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

        loginButton.setEnabled(enable);
        loginButton.setAlpha(enable ? 1.0F : 0.5F);
    }
    /**
     * Restores the form from a running request and ticks both boxes, which updateLoginButton needs
     * before it enables the button. Each setText also fires afterTextChanged.
     */
    void fillFields(LoginUserRequest request)
    {
        emailField.setText(request.loginName);
        passwordField.setText(request.loginPassword);
        licenceCheckBox.setChecked(true);
        privacyCheckBox.setChecked(true);

        updateLoginButton();
    }
}
