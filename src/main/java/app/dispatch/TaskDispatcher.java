package app.dispatch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.data.model.Durations;
import app.data.model.Tag;
import app.log.ErrorLogger;
import app.server.AddAwardsTask;
import app.server.AuthorizedRequest;
import app.server.ChangePasswordRequest;
import app.server.CheckPromoCodeTask;
import app.server.CheckVersionTask;
import app.server.CommitDataRequest;
import app.server.CommitMediaRequest;
import app.server.DeleteUserRequest;
import app.server.DownloadMediaRequest;
import app.server.GetStatusRequest;
import app.server.LoginUserRequest;
import app.server.NetworkTask;
import app.server.NetworkTask.TaskListener;
import app.server.RegisterUserRequest;
import app.server.UpdateDataRequest;
import app.settings.SettingsManager;
import app.store.Database;
import app.store.DatabaseException;
import app.util2.StringUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Starts server requests, registers itself first on each, and updates stored identity and database
 * nodes when they finish.
 */
public class TaskDispatcher implements NetworkTask.TaskListener {

    ///////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////

    public void startLogin(String login, String password, String s2, String i2,
                                 TaskListener listener) {
        // Every request carries the app version name worked out in the constructor, or "?" if none
        // was found.
        LoginUserRequest task = new LoginUserRequest(login, password, s2, i2, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void startRegistration(String login, String password, String s2, String s3,
                                      String s4, String s5, int i1,
                                      TaskListener listener) {
        RegisterUserRequest task = new RegisterUserRequest(login, password, s2, s3, s4, s5, i1, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueLongRequest(String login, String password, long value, long value1,
                                 long value2,
                                 TaskListener listener) {
        UpdateDataRequest task = new UpdateDataRequest(login, password, value, value1, value2, appVersion
        );

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queuePairRequest(String login, String password, TaskListener listener) {
        GetStatusRequest task = new GetStatusRequest(login, password, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueFileRequest(String login, String password, long value, long value1,
                                 long value2, int i2, JSONObject s3, File e4,
                                 TaskListener listener) {
        CommitMediaRequest task = new CommitMediaRequest(login, password, value, value1, value2,
                i2, s3, e4, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueContextRequest(Context context, String login, String password, long value, long value1,
                                    long value2, Tag c3, long value3,
                                    TaskListener listener) {
        DownloadMediaRequest task = new DownloadMediaRequest(context, login, password, value, value1,
                value2, c3, value3, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void startChangePassword(String login, String password, String s2, String i2,
                                   TaskListener listener) {
        ChangePasswordRequest task = new ChangePasswordRequest(login, password, s2, i2, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueSimpleRequest(String token, int supportId, TaskListener listener) {
        AddAwardsTask task = new AddAwardsTask(token, supportId, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueTokenRequest(String login, String password, String userId, TaskListener listener) {
        DeleteUserRequest task = new DeleteUserRequest(login, password, userId, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueTimedRequest(String login, String password, long value, long value1, long value2,
                                  int i2, String s3, JSONObject s4,
                                  TaskListener listener) {
        CommitDataRequest task = new CommitDataRequest(login, password, value, value1, value2, i2, s3,
                s4, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueIntRequest(int i2, int supportId, TaskListener listener) {
        CheckVersionTask task = new CheckVersionTask(i2, supportId, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);

        // Start the task
        dispatch(task);
    }

    public void queueFlagRequest(String login, String password, String sc3, boolean ca4,
                                 TaskListener listener, TaskListener listener1) {
        CheckPromoCodeTask task = new CheckPromoCodeTask(login, password, sc3, ca4, appVersion);

        // Add the specified task listener
        if (listener != null) task.addListener(listener);
        // Both listeners are added in this order, after the dispatcher inserted at position 0, so
        // the dispatcher still runs first.
        if (listener1 != null) task.addListener(listener1);

        // Start the task
        dispatch(task);
    }

    /**
     * Clears the stored identity and returns whatever the settings manager reports for that call.
     */
    public boolean canSend() {
        // Clear the stored identity
        return config.setIdentity(null, null, null);
    }

    ///////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////

    void dispatch(NetworkTask task) {
        // Make this the first listener to receive the end event
        task.insertListener(this, 0);

        // Execute the task
        task.start();
    }

    /**
     * Returns the first running task of that type, or null when none is running; later duplicates
     * are not reached.
     */
    public NetworkTask findTaskById(int taskType) {
        for (NetworkTask task : activeTasks) {
            if (task.getType() == taskType) {
                return task;
            }
        }

        return null;
    }

    /**
     * The node is looked up by name first and only then by the request's values; if neither finds
     * one, the identity is left unchanged.
     */
    void handleCreateEvent(RegisterUserRequest task) {
        if (task.isFinished()) {
            try {
                // Look to see if a record exists for this user name
                Durations node = token.findByName(task.getLogin());

                // If there is no record for this user name ...
                if (node == null) {
                    // Look up a node using the request's values
                    node = token.findBy(task.getLogin(), task.getItemId(), task.getRevision(), task.getVersion()
                    );
                }

                // If a node exists ...
                if (node != null) {
                    // If the request contains data ...
                    if (task.hasData()) {
                        // Accumulate the changes into the node
                        node.accumulate(task.getItemId(), task.getRevision(), task.getVersion());

                        // Delete the node if it is running
                        if (node.isRunning()) {
                            // A node still running after the changes are accumulated is removed
                            // from the database.
                            token.deleteNode(node);
                        }
                    }

                    // Set the user id, user name and password
                    config.setIdentity(task.firstName, task.getLogin(), task.getPassword());
                }
            } catch (DatabaseException e) {
                // Database failures are logged with code 652 and not rethrown, so the identity is
                // not updated.
                ErrorLogger.logError(e, 652);
            }
        }
    }

    /**
     * Clears the identity only when the state is 2, the error code is 2 and the second error code
     * is 201.
     */
    void handleErrorEvent(AuthorizedRequest task) {
        if (task.getState() == 2) {
            if (task.getErrorCode() == 2) {
                if (task.getErrorCode2() == 201) {
                    config.setIdentity(null, null, null);
                }
            }
        }
    }

    /**
     * The identity is cleared only when the deleted user id equals the stored token.
     */
    void handleRemoveEvent(DeleteUserRequest task) {
        if (task.isFinished()) {
            // Determine if the user name matches the current user id
            if (task.userId.equals(config.getToken())) {
                // Clear the user id, user name and password
                config.setIdentity(null, null, null);
            }

            // Database lookup and update run even when the identity was not cleared.
            try {
                // Find the node for the specified user
                Durations node = token.findByName(task.getLogin());

                // If a node exists ...
                if (node != null) {
                    token.updateNode(node);
                }
            } catch (DatabaseException e) {
                // Logged with code 654; the identity change made above stays in place.
                ErrorLogger.logError(e, 654);
            }
        }
    }

    /**
     * Follows handleCreateEvent, but takes the user id from loginName and logs failures with code
     * 653.
     */
    void handleSaveEvent(LoginUserRequest task) {
        if (task.isFinished()) {
            try {
                // Look to see if a record exists for this user name
                Durations node = token.findByName(task.getLogin());

                // If there is no record for this user name ...
                if (node == null) {
                    // Look up a node using the request's values
                    node = token.findBy(task.getLogin(), task.getItemId(), task.getRevision(), task.getVersion()
                    );
                }

                // If a node exists ...
                if (node != null) {
                    // If the request contains data ...
                    if (task.hasData()) {
                        // Accumulate the changes into the node.
                        node.accumulate(task.getItemId(), task.getRevision(), task.getVersion());

                        // Delete the node if it is running
                        if (node.isRunning()) {
                            token.deleteNode(node);
                        }
                    }

                    // Set the user id, user name and password
                    config.setIdentity(task.loginName, task.getLogin(), task.getPassword());
                }
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 653);
            }
        }
    }

    /**
     * Only when token, locale and theme all match the request is the stored password replaced with
     * the new one.
     */
    void handleStateEvent(ChangePasswordRequest task) {
        if (task.isFinished()) {
            // Determine if the request was made for the current user
            boolean uid1 = StringUtils.equalStrings(config.getToken(), task.oldPassword);
            boolean uid2 = StringUtils.equalStrings(config.getLocale(), task.getLogin());
            boolean uid3 = StringUtils.equalStrings(config.getTheme(), task.getPassword());

            if (uid1 && uid2 && uid3) {
                // Set the user id, user name and password
                config.setIdentity(config.getToken(), config.getLocale(), task.newPassword);
            }
        }
    }

    /**
     * Success only accumulates changes into an existing node; no node is created when the lookup
     * fails.
     */
    void handleSyncEvent(GetStatusRequest task) {
        if (task.isFinished()) {
            try {
                // Look to see if a record exists for this user name
                Durations node = token.findByName(task.getLogin());

                // If an identifier node was found for this user ...
                if (node != null) {
                    // Accumulate the changes into the node
                    node.accumulate(
                            task.getItemId(), task.getRevision(), task.getVersion());

                    // If the node is running ...
                    if (node.isRunning()) {
                        // Delete this node from the database
                        token.deleteNode(node);
                    }
                }
            } catch (DatabaseException e) {
                // Logged with code 655 and swallowed.
                ErrorLogger.logError(e, 655);
            }
        } else {
            // On this specific server error, clear the stored identity
            if ((task.getState() == 2) && (task.getErrorCode() == 2)) {
                // Same condition as handleErrorEvent, repeated here because type 7 does not reach
                // that handler.
                if (task.getErrorCode2() == 201) {
                    // Clear the user id, user name and password
                    config.setIdentity(null, null, null);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // TaskListener Methods
    ///////////////////////////////////////////////////////////

    @Override
    public void onTaskStarted(NetworkTask task) {
        // A task is tracked from start until finish so findTaskById can see it.
        activeTasks.add(task);
    }

    @Override
    public void onTaskFinished(NetworkTask task) {
        // Removed before handling so lookups made during a handler do not return the finished
        // task.
        activeTasks.remove(task);

        // Each type number must match the request class cast here, or a ClassCastException is
        // thrown.
        switch (task.getType()) {
            case 3: {
                handleCreateEvent((RegisterUserRequest) task);
                break;
            }
            case 4: {
                handleSaveEvent((LoginUserRequest) task);
                break;
            }
            case 5: {
                handleStateEvent((ChangePasswordRequest) task);
                break;
            }
            case 6: {
                handleRemoveEvent((DeleteUserRequest) task);
                break;
            }
            case 7: {
                handleSyncEvent((GetStatusRequest) task);
                break;
            }
            // Types 8 to 11 only have their server error checked for an identity reset.
            case 8:
            case 9:
            case 10:
            case 11: {
                handleErrorEvent((AuthorizedRequest) task);
                break;
            }
            default: {
                // Nothing to do!
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Constructor Method
    ///////////////////////////////////////////////////////////

    public TaskDispatcher(Context context, SettingsManager settings, Database identifiers) {
        // The settings manager stores the identity; the database holds the nodes per user name.
        this.config = settings;
        this.token = identifiers;

        String versionName;

        try {
            // Determine the app's version name
            String packageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);

            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged with code 413 and treated as having no version name.
            ErrorLogger.logError(e, 413);

            versionName = null;
        }

        // If we still don't have a version name
        if (versionName == null) versionName = "?";

        // Store the version name
        appVersion = versionName;
    }

    ///////////////////////////////////////////////////////////
    // Object Variables
    ///////////////////////////////////////////////////////////

    final String appVersion;

    final SettingsManager config;
    final Database token;

    /**
     * Neither used nor filled within this class.
     */
    final ArrayList pendingTasks = new ArrayList(3);
    /**
     * Small initial capacity; few tasks are expected to run at once.
     */
    final ArrayList<NetworkTask> activeTasks = new ArrayList<>(3);
}
