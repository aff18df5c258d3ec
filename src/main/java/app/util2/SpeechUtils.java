/*
 * Checks whether the device has any activity that can handle a speech recognition request.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import app.log.ErrorLogger;

import java.util.List;

/**
 * Utilities for use with Speech recognition (aka speech-to-text).
 */
public abstract class SpeechUtils {
    public static boolean isSpeechRecognizerAvailable(Context context) {
        boolean available = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Passing 0 as the flags means no match filter is applied, so one matching
                // activity is enough to return true.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(
                    intent, 0);
                if (activities != null && activities.size() > 0) {
                    available = true;
                }
            }
        } catch(Exception e){
            // Any failure is logged and the method then returns false, so callers get an answer
            // without an exception.
            ErrorLogger.logError(e, 577);
        }
        return available;
    }
}
