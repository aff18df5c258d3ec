package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.log.ErrorLogger;
import app.thumbnail.ThumbnailCache;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities for accessing the camera from within the application.
 */
public abstract class CameraUtils {

    /**
     * Determine whether the device has a camera.
     * @param context The caller execution context.
     * @return {@code true} if the device has a camera.
     */
    public static boolean hasCamera (Context context) {
        // FEATURE_CAMERA_ANY counts any camera, front, back or external.
        boolean has_camera = false;
        PackageManager packageManager = context.getPackageManager();
        has_camera = (packageManager != null &&
                      packageManager.hasSystemFeature
                          (PackageManager.FEATURE_CAMERA_ANY));
        return (has_camera);
    }

    /**
     * Take a photograph using the device's default camera app, writing it to a new file
     * in the file provider directory.
     *
     * @param activity The caller execution context.
     * @param requestCode The request code used when starting the appropriate Activity.
     * @return The file the photo will be written to, or {@code null} if the camera was not started.
     */
    public static File takePhoto(AppCompatActivity activity, int requestCode) {
        // Stays null unless startActivityForResult was reached.
        File output = null;
        try{
            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity (activity.getPackageManager()) != null) {
                // No photo is taken unless the file provider directory is empty.
                if (ThumbnailCache.isFileProviderEmpty (activity)) {
                    File fileProviderDir = ThumbnailCache.getFileProviderDir (activity, true);
                    if (fileProviderDir != null) {
                        SimpleDateFormat date_format = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
                        String date_string = date_format.format (new Date());
                        // The name is "Camera-", then the formatted timestamp, then ".jpeg".
                        String thumbnail_filename = StringFormat.format ("Camera-%s%s", date_string,
                                ".jpeg");
                        File photoFile = FileUtils.getUniqueFile (fileProviderDir, thumbnail_filename);
                        // The file must be newly created here; if createNewFile returns false, no
                        // capture starts.
                        if (photoFile != null && photoFile.createNewFile()) {
                            // The authority must match the FileProvider declared for the app.
                            Uri photoURI = FileProvider.getUriForFile (activity, "soltalio.organizer.file_provider", photoFile);
                            if (photoURI != null) {
                                intent.putExtra (MediaStore.EXTRA_OUTPUT, photoURI);
                                // If starting the activity throws, the created file remains and
                                // null is returned.
                                activity.startActivityForResult (intent, requestCode);
                                output = photoFile;
                            }
                        }
                    }
                }
            }
        }catch(IOException e){
            ErrorLogger.logError(e, 643);
        }catch(Exception e){
            ErrorLogger.logError(e, 644);
        }
        return(output);
    }

}
