/*
 * Settings screen that lets the user choose where backups go, write the app's database to a zip
 * file, and restore from one. On Android 10 and later it works through the Storage Access
 * Framework: a document tree URI chosen in the system picker is stored with settings.setServerUrl,
 * and new backups are written to a document the system file creator returns to onActivityResult.
 * Below Android 10 it uses a folder under the external storage root, stored with settings.setHost,
 * and asks for runtime read or write permission first; onRequestPermissionsResult resumes the
 * action that asked. The list is rebuilt by updateItems on every onStart and after each folder
 * change. A restore runs through the trial check, a file list, a confirmation and finally
 * restoreData.
 */
package soltalio.organizer.activity.settings.backupRestore;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import soltalio.organizer.R;

import app.log.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.settings.list.SettingsAdapter;
import app.settings.list.SeparatorItem;
import app.settings.list.IconNameInfoItem;
import app.settings.list.SettingsItem;

import app.util2.BooleanHolder;
import app.util2.StringFormat;
import app.util2.StringUtils;
import app.util2.EditTexts;
import app.util2.FileUtils;
import app.util2.HandlerUtils;

import app.observer.SimpleTextWatcher;

import app.base.BaseActivity;
import dialog.DialogHelper;
import app.document.DocumentSource;
import app.store.DatabaseException;

public class BackupRestoreSettingsActivity extends BaseActivity
{
    /**
     * Codes 1 to 3 come back through onRequestPermissionsResult, and each names the action to
     * resume once the permission is granted; codes 4 and 5 come back through onActivityResult for
     * the folder tree picker and the backup file creator.
     */
    static final int SD_CARD_READ_PERMISSION_REQUEST_CODE   = 1;
    static final int SD_CARD_BACKUP_PERMISSION_REQUEST_CODE = 2;
    static final int SD_CARD_RESTORE_PERMISSION_REQUEST_CODE = 3;
    static final int SAF_SELECT_FOLDER                      = 4;
    static final int SAF_BACKUP_FILE_CREATE                 = 5;
    ListView listView;
    /**
     * Backing list shared with the adapter; updateItems clears and refills this same instance, so
     * a call to notifyDataSetChanged is all the view needs.
     */
    final ArrayList items = new ArrayList();
    SettingsAdapter adapter;
    /**
     * Built once in onCreate and reused by every updateItems, so the enabled and indicatorVisible
     * values set on them carry over between rebuilds.
     */
    IconNameInfoItem backupItem;
    IconNameInfoItem restoreItem;

    /**
     * Runs 500 ms after a read permission request, and shows the "enable in settings" dialog only
     * when getActivityState() returns 3.
     */
    private void showReadPermissionInfo()
    {
        if (getActivityState() == 3)
        {
            Dialog d = DialogHelper.createMessageDialog(16, BackupRestoreSettingsActivity.this, R.string.alert_message_you_need_to_enable_reading_permission_info, R.string.action_ok, new ReadPermissionClickListener(this));
            d.show();
        }
    }

    /**
     * Write counterpart of showReadPermissionInfo: same activity-state check, but its OK button is
     * wired to WritePermissionClickListener.
     */
    private void showWritePermissionInfo()
    {
        if (getActivityState() == 3)
        {
            Dialog d = DialogHelper.createMessageDialog(18, BackupRestoreSettingsActivity.this, R.string.alert_message_you_need_to_enable_writing_permission_info, R.string.action_ok, new WritePermissionClickListener(this));
            d.show();
        }
    }

    /**
     * Returns true at once below Android 6 or when WRITE_EXTERNAL_STORAGE is already held.
     * Otherwise it starts a request, after a rationale dialog when the system asks for one, and
     * returns false so the caller stops; the answer arrives later in onRequestPermissionsResult
     * under requestCode, which resumes the action.
     */
    boolean ensureWritePermission(final int requestCode)
    {
        boolean permissionGranted = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(BackupRestoreSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // True after an earlier refusal that did not block future prompts; in that case
                // the request is made only when the user taps OK in the dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(BackupRestoreSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    Dialog d = DialogHelper.createMessageDialog(17, BackupRestoreSettingsActivity.this, R.string.alert_message_you_need_to_enable_writing_permission, R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(BackupRestoreSettingsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    d.show();
                }
                else
                {
                    ActivityCompat.requestPermissions(BackupRestoreSettingsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    // explain how to enable the permission if the request was denied for good
                    HandlerUtils.postDelayed(500L, () -> showWritePermissionInfo());
                }

                // Set to false on both branches because the request is asynchronous and its result
                // comes back through a callback.
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Creates a folder named name directly under the external storage root and makes it the backup
     * folder. If the name is taken, a dialog asks instead: for an existing folder the user can
     * select it or enter a new name, and for a plain file only a new name is offered. When the
     * root is unavailable, getSdCardDirectory has already shown its message and nothing else
     * happens.
     */
    void createFolder(String name)
    {
        File root = getSdCardDirectory(true);
        if (root != null)
        {
            File f = new File(root, name);
            boolean exist = f.exists();
            if (exist)
            {
                Dialog alert;
                if (f.isDirectory())
                {
                    alert = DialogHelper.createDialog(59, this, getString(R.string.alert_message_folder_already_exists_create_new_or_select_it_question, name), R.string.action_cancel, null, R.string.text_new_folder, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showNewFolderDialog();
                        }
                    }, R.string.action_select, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            setBackupFolder(name);
                        }
                    });
                    // Keeps the three-way choice from closing on an outside tap; the file case
                    // below leaves its dialog as DialogHelper created it.
                    alert.setCanceledOnTouchOutside(false);
                }
                else
                {
                    alert = DialogHelper.createDialog(60, this, getString(R.string.alert_message_file_already_exists_create_new_or_select_it_question, name), R.string.action_cancel, null, 0, null, R.string.action_create, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showNewFolderDialog();
                        }
                    });
                }
                alert.show();
            }
            else
            {
                boolean isFolderCreated = false;
                try
                {
                    // mkdir creates one level only and reports failure by returning false; a
                    // thrown exception also leaves isFolderCreated false, so both cases end in the
                    // same error code.
                    isFolderCreated = f.mkdir();
                }
                catch(Exception e)
                {
                    ErrorLogger.logError(e, 40);
                }

                if(isFolderCreated)
                {
                    setBackupFolder(name);
                }
                else
                {
                    DialogHelper.showErrorCode("2-86", this);
                }
            }
        }
    }

    /**
     * Returns the primary external storage directory only when it exists and its state is exactly
     * MEDIA_MOUNTED, so a read-only mount counts as missing. Otherwise it returns null, showing a
     * message first when notifyIfSdCardNotFound is true, so callers passing true need only check
     * for null.
     */
    File getSdCardDirectory(boolean notifyIfSdCardNotFound)
    {
        File sdCard = Environment.getExternalStorageDirectory();
        sdCard = (sdCard != null) && (sdCard.exists()) && (Environment.getExternalStorageState() != null) && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) ? sdCard : null;
        if (sdCard == null && notifyIfSdCardNotFound)
        {
            DialogHelper.createMessageDialog(39, this, R.string.alert_message_sd_card_not_found, R.string.action_ok, null).show();
        }
        return sdCard;
    }

    /**
     * On Android 10 and later it opens the system file creator with a suggested name, and the
     * writing happens in onActivityResult under SAF_BACKUP_FILE_CREATE. Earlier versions need
     * write permission first, then ask for a name and write into the stored host folder.
     */
    void startBackup()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            // The time part uses hyphens, so the suggested name has no colon; showBackupNameDialog
            // builds its default name with the same pattern.
            final String backupFileName = StringFormat.format("Organizer %s", new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date()));

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, backupFileName);

            startActivityForResult(intent, SAF_BACKUP_FILE_CREATE);
        }
        else
        {
            if(ensureWritePermission(SD_CARD_BACKUP_PERMISSION_REQUEST_CODE))
            {
                showBackupNameDialog();
            }
        }
    }

    /**
     * Only items of viewType 2 react; their flags value picks the action, 1 for folder choice, 2
     * for backup and 3 for restore, each logged as an event before it runs. Other view types and
     * other flags values do nothing.
     */
    void onListItemClick(int position)
    {
        SettingsItem item = (SettingsItem)items.get(position);
        switch (item.viewType)
        {
            case 2:
            {
                IconNameInfoItem i = (IconNameInfoItem)item;
                int id = i.flags;
                switch (id)
                {
                case 1:
                    ErrorLogger.logEvent(128);
                    chooseBackupFolder();
                    break;

                case 2:
                    ErrorLogger.logEvent(129);
                    startBackup();
                    break;

                case 3:
                    ErrorLogger.logEvent(130);
                    checkTrialAndRestore();
                    break;
                }
            }
            break;
        }
    }

    /**
     * Restore starts at once when a license exists, the trial has expired or no trial period is
     * available; otherwise the user must first accept a warning that the trial will not be
     * available. Both paths then pick the document-tree dialog on Android 10 and later, or the
     * external storage path before it.
     */
    void checkTrialAndRestore()
    {
        boolean paid;

        // Example: no license, a trial that has not expired and is still available gives false
        // here, so the warning dialog is shown.
        paid = billingManager.hasAnyLicense() || billingManager.isTrialExpired() || 
            !billingManager.isTrialPeriodAvailable();
        if (paid)
        { 
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                showSafRestoreDialog();
            }
            else
            {
                restoreFromSdCard();
            }
        }
        else
        {
            Dialog dialog;

            dialog = DialogHelper.createDialog(91, this, R.string.alert_message_trial_period_will_not_be_available, R.string.action_cancel, null, 0, null, R.string.action_continue, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Continue gives the trial up (as the warning says), which restoreData asks for.
                        billingManager.isFeatureAllowed();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            showSafRestoreDialog();
                        }
                        else
                        {
                            restoreFromSdCard();
                        }
                    }
                });
            dialog.show();
        }
    }

    void chooseBackupFolder()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, SAF_SELECT_FOLDER);
        }
        else
        {
            if(ensureReadPermission(SD_CARD_READ_PERMISSION_REQUEST_CODE))
            {
                showFolderPickerDialog();
            }
        }
    }

    /**
     * Restores the database from zipFile through database.restoreDocument after two gates:
     * getSdCardDirectory must return a directory, and the license or trial condition of
     * checkTrialAndRestore must hold, with being subscribed or licensed also accepted. On success
     * it may clear the identity and shows a toast; a false result shows an error code; an
     * exception is logged and nothing is shown.
     */
    void restoreData(DocumentSource zipFile)
    {
        boolean result = false;
        // Required on the document-tree path too; when external storage is not mounted, the
        // restore stops after the not-found message.
        File root = getSdCardDirectory(true);
        if (root != null)
        {
            boolean paid;

            paid = billingManager.hasAnyLicense() || billingManager.isTrialExpired() || 
                !billingManager.isTrialPeriodAvailable();
            // The gate is evaluated here again on its own, apart from the check in
            // checkTrialAndRestore; when it fails nothing is restored and an error code is shown.
            if (paid || billingManager.isSubscribed() || billingManager.isLicensed())
            { 
                try
                {
                    result = database.restoreDocument(zipFile);
                    if (result)
                    {
                        // drop the selected identity if the restored data no longer contains it
                        if (settings.getLocale() != null)
                        { 
                            try
                            {
                                if (database.findByName(settings.getLocale()) == null)
                                { 
                                    settings.setIdentity(null, null, null);
                                }
                            }
                            catch(DatabaseException e)
                            { 
                                // A lookup failure is treated like a missing entry, so the
                                // identity is cleared in this case too.
                                ErrorLogger.logError(e, 657);
                                settings.setIdentity(null, null, null);
                            }
                        }
                        Toast.makeText(this, R.string.toast_data_restored, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        DialogHelper.showErrorCode("3-4", this);
                    }
                }
                catch(Exception e)
                {
                    ErrorLogger.logError(e, 41);
                }
            }
            else
            { 
                DialogHelper.showErrorCode("4-16", this);
            }
        }
    }

    /**
     * Called again from onRequestPermissionsResult after a grant; ensureReadPermission then
     * returns true and the file list opens.
     */
    void restoreFromSdCard()
    {
        if(ensureReadPermission(SD_CARD_RESTORE_PERMISSION_REQUEST_CODE))
        {
            showSdCardRestoreDialog();
        }
    }

    /**
     * folderName is relative to the external storage root, and null stands for the root itself, as
     * updateItems and showFolderPickerDialog read it. The list is rebuilt and redrawn so the new
     * location shows at once.
     */
    void setBackupFolder(String folderName)
    {
        settings.setHost(folderName);
        updateItems();
        refreshList();
    }

    void showFolderNotFoundAlert()
    {
        DialogHelper.createMessageDialog(40, BackupRestoreSettingsActivity.this, R.string.alert_message_folder_to_backup_does_not_exist, R.string.action_ok, null).show();
    }


    /**
     * Asks for a folder name and passes a non-empty one to createFolder, which can bring this
     * dialog back when the name is taken. The create button is disabled while the field is empty;
     * that wiring is done in onShow because the dialog's buttons exist only once it is shown.
     */
    void showNewFolderDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_new_folder);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        final EditText nameEdit = (EditText)dialogView.findViewById(R.id.dcf_name_edit_text);
        builder.setView(dialogView);

        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setPositiveButton(R.string.action_create_folder, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Repeats the non-empty rule of the button state, so createFolder never receives
                // an empty name.
                Editable name = nameEdit.getText();
                String folderName = name != null ? name.toString() : null;
                if (folderName != null && folderName.length() > 0)
                {
                    createFolder(folderName);
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Sets the first state for the current text; the watcher below keeps the button in
                // step with each edit.
                String fileName = nameEdit.getText().toString();
                button.setEnabled(fileName != null && fileName.length() > 0);
                nameEdit.addTextChangedListener(new SimpleTextWatcher()
                {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String t = nameEdit.getText().toString();
                        button.setEnabled(t != null && t.length() > 0);
                    }
                });
                EditTexts.focusWithKeyboardOptionalEnd(nameEdit, true);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows fileName in the warning that all data will be deleted; only the restore button calls
     * restoreData, and cancel does nothing. Both listing dialogs end here.
     */
    void confirmRestore(String fileName, final DocumentSource zipFile)
    {
        Dialog alert = DialogHelper.createDialog(64, BackupRestoreSettingsActivity.this, getString(R.string.alert_message_delete_all_data_restore_data_from_file_question, fileName), R.string.action_cancel, null, 0, null, R.string.action_restore_short, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                restoreData(zipFile);
            }
        });
        alert.show();
    }

    /**
     * Pre-fills the timestamped name, which the user may edit. The backup button calls
     * backupToFile with forceReplace true, so an existing file of that name leads to
     * showFileExistsDialog rather than being overwritten.
     */
    void showBackupNameDialog()
    {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_backup, null);

        final EditText nameEdit = (EditText)dialogView.findViewById(R.id.db_name_edit_text);
        final String backupFileName = StringFormat.format("Organizer %s", new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date()));
        nameEdit.setText(backupFileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_message_enter_backup_name));

        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setPositiveButton(R.string.action_back_up_short, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String fileName = nameEdit.getText() != null ? nameEdit.getText().toString() : null;
                backupToFile(fileName, true);
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                String fileName = nameEdit.getText().toString();
                button.setEnabled(fileName != null && fileName.length() > 0);
                nameEdit.addTextChangedListener(new SimpleTextWatcher()
                {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String t = nameEdit.getText().toString();
                        button.setEnabled(t != null && t.length() > 0);
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Offers three ways out: cancel; replace, which calls backupToFile with forceReplace false and
     * writes over the file without asking again; or keep both, which finds a free numbered name in
     * folderName and writes under it. folderName is the host folder the file was found in, with
     * null meaning the root.
     */
    void showFileExistsDialog(final String folderName, final String fileName)
    {
        Dialog alert = DialogHelper.createDialog(63, BackupRestoreSettingsActivity.this, getString(R.string.alert_message_backup_file_already_exist, fileName), R.string.action_cancel, null, R.string.action_replace, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                backupToFile(fileName, false);
            }
        }, R.string.action_keep_both, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                File root = getSdCardDirectory(true);
                if (root != null)
                {
                    File folder = root;
                    if (folderName != null)
                    {
                        folder = new File(folder, folderName);
                    }
                    if (folder.exists())
                    {
                        String suggestedFileName = null;

                        String name = FileUtils.removeExtension(fileName);
                        String ext = FileUtils.getExtension(fileName);
                        // An empty or missing extension falls back to zip, so every candidate ends
                        // in .zip and backupToFile adds nothing to it.
                        ext = ext != null && ext.length() > 0 ? ext : "zip";

                        // first free name of the form "name(n).ext"
                        File fileToCheck;
                        // Tries up to 999999 numbers; if all of them exist, suggestedFileName
                        // stays null and an error code is shown.
                        for (int i = 1; i < 1000000; i++)
                        {
                            // With name Backup and ext zip the candidates run Backup(1).zip,
                            // Backup(2).zip and so on, and the first absent one is taken.
                            String file = StringFormat.format("%s(%d).%s", name, i, ext);
                            fileToCheck = new File(folder, file);
                            if (!fileToCheck.exists())
                            { 

                                suggestedFileName = file;
                                break;
                            }
                        }

                        if (suggestedFileName != null)
                        {
                            // forceReplace true checks for existence again, so a file created
                            // meanwhile under the chosen name leads back to this dialog instead of
                            // being overwritten.
                            backupToFile(suggestedFileName, true);
                        }
                        else
                        { 
                            DialogHelper.showErrorCode("2-22", BackupRestoreSettingsActivity.this);
                        }
                    }
                    else
                    {
                        showFolderNotFoundAlert();
                    }
                }
            }
        });
        alert.show();
    }

    /**
     * Lists the .zip files lying directly in the host folder under the external storage root;
     * sub-folders are not searched. The picked file goes to confirmRestore. A missing folder shows
     * an alert, an exception while listing shows an error code and stops, and no matching file
     * shows a message instead of an empty list.
     */
    void showSdCardRestoreDialog()
    {
        String selectedHost = settings.getHost();
        File root = getSdCardDirectory(true);
        if (root != null)
        {
            File storage = root;
            if (selectedHost != null)
            {
                storage = new File(storage, selectedHost);
            }
            if (!storage.exists())
            {
                showFolderNotFoundAlert();
            }
            else
            {
                final ArrayList names = new ArrayList();
                try
                {
                    // listFiles returns null when storage is not a readable directory; that case
                    // leaves names empty and ends in the no-file message.
                    File[] files = storage.listFiles();

                    if(files != null)
                    {
                        boolean acceptable;

                        for (File file : files)
                        {
                            if (file.isFile())
                            { 

                                String name = file.getName();

                                // The test is case-insensitive, so BACKUP.ZIP is listed as well.
                                acceptable = name != null && name.toLowerCase().endsWith(".zip");
                                if (acceptable)
                                { 

                                    names.add(file.getName());
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    ErrorLogger.logError(e, 43);
                    DialogHelper.showErrorCode("3-1", this);
                    return;
                }
                // Copied into a final local so the click listener below can use it.
                final File selectedFolder = storage;

                AlertDialog.Builder builder;
                final Dialog dialog;

                if (names.isEmpty())
                {
                    dialog = DialogHelper.createMessageDialog(19, this, R.string.alert_message_no_file_found_to_restore, R.string.action_ok, null);
                }
                else
                {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.alert_message_select_file_to_restore);
                    // There is always at least one name here; toArray fills the one-slot array
                    // when there is a single name and allocates a larger one otherwise.
                    builder.setItems((CharSequence[]) names.toArray(new CharSequence[1]), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final String fileName;
                            final File file;
                            final DocumentSource zipFile;

                            // which is the position in names, in the same order as the items array
                            // passed to setItems.
                            fileName = (String)names.get(which);
                            file = new File(selectedFolder, fileName);
                            // Built from the folder that was listed, so a settings change before
                            // the tap does not redirect the restore.
                            zipFile = DocumentSource.fromFile(file);
                            confirmRestore(fileName, zipFile);
                        }
                    });
                    // The only button, labelled cancel, simply closes the list.
                    builder.setPositiveButton(R.string.action_cancel, null);

                    dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                }
                dialog.show();
            }
        }
    }

    /**
     * Document-tree counterpart of showSdCardRestoreDialog: it reads the tree URI string saved in
     * onActivityResult and lists the .zip entries through DocumentSource. With no saved folder it
     * returns without any message.
     */
    void showSafRestoreDialog()
    {
        String selectedHost = settings.getServerUrl();
        if(selectedHost == null)
        {
            return;
        }
        
        Uri uri = Uri.parse(selectedHost);
        if(uri == null)
        {
            return;
        }

        final DocumentSource root = DocumentSource.fromUri(this, uri);
        if (!root.exists())
        {
            showFolderNotFoundAlert();
        }
        else
        {
            final DocumentSource[] files;

            final ArrayList names = new ArrayList();
            // Keeps the entries themselves, so a picked position goes straight to its
            // DocumentSource without looking the name up in the tree again.
            final ArrayList acceptedFiles = new ArrayList();
            try
            {
                files = root.listFiles();

                if(files != null)
                {
                    for (final DocumentSource zipFile : files)
                    { 
                        // Only entries that are files and have a name ending in ".zip"
                        // are listed.
                        if(zipFile.isFile())
                        {
                            String name = zipFile.getName();

                            boolean acceptable = name != null && 
                                name.toLowerCase().endsWith(".zip");
                            if (acceptable)
                            {
                                names.add(zipFile.getName());
                                acceptedFiles.add(zipFile);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {  
                ErrorLogger.logError(e, 651);
                DialogHelper.showErrorCode("3-6", this);
                return;
            }

            AlertDialog.Builder builder;
            final Dialog dialog;

            if (names.isEmpty())
            {
                dialog = DialogHelper.createMessageDialog(19, this, R.string.alert_message_no_file_found_to_restore, R.string.action_ok, null);
            }
            else
            {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_message_select_file_to_restore);
                builder.setItems((CharSequence[]) names.toArray(new CharSequence[1]), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String fileName;
                        final DocumentSource zipFile;

                        fileName = (String)names.get(which);
                        // acceptedFiles holds the entries in the same order as names.
                        zipFile = (DocumentSource)acceptedFiles.get(which);
                        confirmRestore(fileName, zipFile);
                    }
                });
                builder.setPositiveButton(R.string.action_cancel, null);

                dialog = builder.create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.show();
        }
    }

    /**
     * Lists the visible sub-folders of the external storage root after a first entry for the root
     * itself, and pre-checks the stored host. Picking an entry saves it and closes the dialog, new
     * folder opens showNewFolderDialog, and OK just closes. An exception while listing is logged
     * and the dialog still shows whatever names were collected.
     */
    void showFolderPickerDialog()
    {
        String selectedHost = settings.getHost();
        File root = getSdCardDirectory(true);
        if (root != null)
        {
            final ArrayList folderNames = new ArrayList();
            try
            {
                File[] dirFiles;
                boolean addFile;

                dirFiles = root.listFiles();
                if(dirFiles != null)
                {
                    for(File file : dirFiles)
                    {
                        // Hidden folders are left out, as are plain files.
                        addFile = 
                            file.isDirectory() &&
                            !file.isHidden() &&
                            file.getName() != null;
                        if(addFile)
                        {
                            folderNames.add(file.getName());
                        }
                    }
                }
            }
            catch(Exception e)
            {  
                ErrorLogger.logError(e, 42);
            }
            // Natural String order is case-sensitive, so Zeta sorts before alpha.
            Collections.sort(folderNames);
            // Index 0 is the root and folder i sits at i + 1. Example: folders A and B with host B
            // give root, root/A/, root/B/ and selectedItem 2.
            final CharSequence[] items = new CharSequence[folderNames.size() + 1];
            items[0] = getString(R.string.text_primary_storage);
            // Stays -1, with nothing checked, when the stored host is no longer among the listed
            // folders.
            int selectedItem = -1;
            if (selectedHost == null)
            {
                selectedItem = 0;
            }
            for (int i = 0; i < folderNames.size(); i++)
            {
                String folderName = (String)folderNames.get(i);
                items[i + 1] = StringFormat.format("%s/%s/", getString(R.string.text_primary_storage), folderName);
                if (selectedHost != null && selectedHost.equals(folderName))
                {
                    selectedItem = i + 1;
                }
            }

            // holds the dialog so that picking an item can dismiss it
            final BooleanHolder holder = new BooleanHolder();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_select_folder);
            builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Undoes the +1 shift; picking index 0 stores null, meaning the root.
                    String name = which > 0 ? (String)folderNames.get(which - 1) : null;
                    setBackupFolder(name);
                    ((AlertDialog)holder.v).dismiss();
                }
            });
            builder.setNegativeButton(R.string.text_new_folder, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    showNewFolderDialog();
                }
            });
            // A tap on an entry already saves it, so OK adds no action of its own.
            builder.setPositiveButton(R.string.action_ok, null);

            AlertDialog d = builder.create();
            // Stored before show, so the item listener, which can run only after the dialog is
            // shown, finds the dialog in the holder.
            holder.v = d;
            d.setCancelable(true);
            ((AlertDialog)holder.v).setCanceledOnTouchOutside(false);

            ((AlertDialog)holder.v).show();
        }
    }

    /**
     * Rebuilds the four rows: folder, separator, backup and restore. On Android 10 and later the
     * folder row shows the last path segment of the saved tree URI, or nothing when none is saved;
     * before that it shows the root label with the host folder appended. It runs on each onStart
     * and after every folder change.
     */
    void updateItems()
    {
        String folderName;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            folderName = settings.getServerUrl();

            if(folderName != null)
            {
                Uri uri = Uri.parse(folderName);
                if(uri != null)
                {
                    folderName = uri.getLastPathSegment();
                }
                else
                {
                    folderName = null;
                }
            }
        }
        else
        {
            folderName = settings.getHost();
            // Example: host Backups gives the root label followed by /Backups/, and null gives the
            // root label followed by a single slash.
            folderName = folderName != null ? StringFormat.format("%s/%s/", getString(R.string.text_primary_storage), folderName) : StringFormat.format("%s/", getString(R.string.text_primary_storage));
        }
        // The trailing 1 pairs with case 1 in onListItemClick, so tapping this row opens the
        // folder choice.
        IconNameInfoItem selectFolderItem = new IconNameInfoItem(0, R.string.title_where_to_store_backup_files, folderName, 1);
        selectFolderItem.paddingTopUnits = 1;
        selectFolderItem.paddingBottomUnits = 1;

        boolean paid;

        // Traced: with no license the indicator shows; with a license it shows only while the
        // trial has not expired. So it is hidden only for a license together with an expired
        // trial.
        paid = !billingManager.hasAnyLicense();

        if(!paid)
        { 
            paid = !billingManager.isTrialExpired();
        }
        restoreItem.indicatorVisible = paid;

        SeparatorItem separatorItem = new SeparatorItem();
        // Refilled in the same list the adapter holds; refreshList must follow for the view to
        // change.
        items.clear();
        items.add(selectFolderItem);
        items.add(separatorItem);
        items.add(backupItem);
        items.add(restoreItem);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // backup and restore need access to the selected document tree
            boolean folderSelected = takePersistablePermission();

            // Both stay disabled when no tree is saved or taking its permission again fails; below
            // Android 10 their enabled flags are not changed here.
            backupItem.enabled = folderSelected;
            restoreItem.enabled = folderSelected;
        }
    }

    void refreshList()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getScreenName()
    {
        return 10;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the settings and the list unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
            case SAF_BACKUP_FILE_CREATE:
                Uri uri;
                uri = data.getData();
                boolean result = false;
                // startBackup uses this request code only on Android 10 and later, so the version
                // test matches that path.
                if(uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    try
                    {
                        // Writes into the document the user just created. An exception and a false
                        // result from writeBackup both end in the same error code below.
                        OutputStream out = getContentResolver().openOutputStream(uri);
                        if(out != null)
                        {
                            result = database.writeBackup(out);
                        }
                    }
                    catch(Exception e)
                    {
                        ErrorLogger.logError(e, 650);
                    }

                    // The toast uses the created document's display name, or an empty string when
                    // DocumentSource returns null.
                    if(result)
                    {
                        DocumentSource file = DocumentSource.fromSingleUri(this, uri);
                        String fileName = file != null ? file.getName() : "";
                        Toast.makeText(this, getString(R.string.toast_backup_created, fileName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        DialogHelper.showErrorCode("3-5", this);
                    }
                }
                break;

            case SAF_SELECT_FOLDER:
                Uri treeUri;
                treeUri = data.getData();
                if(treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    try
                    {
                        // A persistable grant keeps read and write access to the tree after the
                        // app restarts; updateItems takes it again later to learn whether it still
                        // holds. A failure here is logged, and the URI is saved anyway.
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    catch(Exception e)
                    {  
                        ErrorLogger.logError(e, 649);
                    }
                }
                // Saved as a string; a null treeUri clears the saved folder.
                settings.setServerUrl(treeUri != null ? treeUri.toString() : null);

                updateItems();
                refreshList();
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finishWithTransition(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore_settings);

        // The trailing 2 and 3 pair with the cases in onListItemClick.
        backupItem = new IconNameInfoItem(R.drawable.ic_action_backup, R.string.action_back_up, 0, 2);
        backupItem.paddingTopUnits = 1;
        restoreItem = new IconNameInfoItem(R.drawable.ic_action_restore, R.string.action_restore, 0, 3);

        // The adapter shares items, which stays empty until onStart calls updateItems.
        adapter = new SettingsAdapter(this, items);

        listView = (ListView)findViewById(R.id.abrs_list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                onListItemClick(position);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch(id)
        {
        case android.R.id.home:
            finishWithTransition(true);
            ErrorLogger.logEvent(78);
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code resumes the action that asked for the permission, and only when that
        // permission was granted; a denial does nothing here.
        switch (requestCode)
        {
        case SD_CARD_BACKUP_PERMISSION_REQUEST_CODE: 
            {
                // Only the first entry is checked, since each request asks for a single
                // permission.
                boolean isPermissionGranted = permissions != null && permissions.length > 0 && StringUtils.equalStrings(permissions[0], Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted)
                {
                    showBackupNameDialog();
                }
            }
            break;

        case SD_CARD_RESTORE_PERMISSION_REQUEST_CODE: 
            {
                boolean isPermissionGranted = permissions != null && permissions.length > 0 && StringUtils.equalStrings(permissions[0], Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted)
                {
                    // restoreFromSdCard checks the permission again, which now passes, and then
                    // lists the files.
                    restoreFromSdCard();
                }
            }
            break;

        case SD_CARD_READ_PERMISSION_REQUEST_CODE: 
            {
                boolean isPermissionGranted = permissions != null && permissions.length > 0 && StringUtils.equalStrings(permissions[0], Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted)
                {
                    showFolderPickerDialog();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Rebuilt on every start, so coming back from the system settings or a picker shows the
        // current folder and permission state.
        updateItems();
        refreshList();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Writes the database as a zip into the host folder under the external storage root; name must
     * not be null, as it is lowercased. With forceReplace true an existing file leads to
     * showFileExistsDialog; otherwise the file is opened and written. A missing folder shows an
     * alert, and failure to open the file is logged and nothing is shown.
     */
    void backupToFile(final String name, boolean forceReplace)
    {
        String selectedHost = settings.getHost();
        File root = getSdCardDirectory(true);
        if (root != null)
        {
            File storage = root;
            if (selectedHost != null)
            {
                storage = new File(storage, selectedHost);
            }
            // The host folder can disappear after it was chosen; it is not created again here.
            if (!storage.exists())
            {
                showFolderNotFoundAlert();
            }
            else
            {
                final String extension = ".zip";
                String fileName = name;

                // Example: data.ZIP gives lastDot 4, equal to 8 minus 4, so nothing is added;
                // a.zip.bak gives lastDot 1, not 5, so it becomes a.zip.bak.zip.
                int lastDot = name.toLowerCase().lastIndexOf(extension);
                boolean addExtension = lastDot == -1 || lastDot != name.length() - extension.length();
                if (addExtension)
                {
                    fileName = StringFormat.format("%s.zip", fileName);
                }

                final File file = new File(storage, fileName);
                // forceReplace true means check first; false goes straight to writing over any
                // file of that name.
                boolean fileExists = forceReplace && file.exists();
                if(fileExists)
                {
                    showFileExistsDialog(selectedHost, fileName);
                }
                else
                {
                    FileOutputStream out;
                    try
                    {
                        // Opening a FileOutputStream truncates an existing file, which is how the
                        // replace choice overwrites it.
                        out = new FileOutputStream(file);
                    }
                    catch(FileNotFoundException e)
                    {
                        ErrorLogger.logError(e, 648);
                        return;
                    }
                    boolean backupResult = database.writeBackup(out);

                    if(backupResult)
                    {
                        Toast.makeText(this, getString(R.string.toast_backup_created, fileName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        DialogHelper.showErrorCode("3-3", this);
                    }
                }
            }
        }
    }


    /**
     * Takes read and write access on the saved tree URI again and returns true on success. No
     * saved URI, or an exception such as the one thrown when the grant no longer exists, gives
     * false.
     */
    boolean takePersistablePermission()
    {
        try
        {
            String folder = settings.getServerUrl();
            if(folder != null)
            {
                Uri uri = Uri.parse(folder);
                if(uri != null)
                {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    return true;
                }
            }
        }
        catch(Exception e)
        {
        }
        return false;
    }


    /**
     * Same flow as ensureWritePermission, for READ_EXTERNAL_STORAGE; false means a request is
     * pending and onRequestPermissionsResult resumes the action under requestCode.
     */
    boolean ensureReadPermission(final int requestCode)
    {
        boolean permissionGranted = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(BackupRestoreSettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(BackupRestoreSettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    Dialog d = DialogHelper.createMessageDialog(15, BackupRestoreSettingsActivity.this, R.string.alert_message_you_need_to_enable_reading_permission, R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(BackupRestoreSettingsActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    d.show();
                }
                else
                {
                    ActivityCompat.requestPermissions(BackupRestoreSettingsActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    // explain how to enable the permission if the request was denied for good
                    HandlerUtils.postDelayed(500L, () -> showReadPermissionInfo());
                }

                permissionGranted = false;
            }
        }
        return permissionGranted;
    }


}
