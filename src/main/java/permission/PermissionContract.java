/*
 * Adapts a runtime permission request to the activity result API. createIntent wraps the
 * permission names in a request intent. getSynchronousResult answers without launching when
 * nothing needs asking. parseResult turns the returned intent into a map from each permission name
 * to a granted flag. Inputs arrive untyped and are cast to String arrays.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract that requests a set of runtime permissions.
 *
 * Returns a Map of permission objects present in the supplied input with a boolean value
 * that indicates if its granted or not.
 */
public final class PermissionContract extends ActivityResultContract {

    @Override
    public Intent createIntent(Context context, Object input) {
        return createPermissionIntent(context, (String[])input);
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[])input);
    }

    /**
     * This action and extra key are those of the androidx permission request, which
     * ComponentActivity's result registry handles by requesting the permissions directly instead
     * of starting an activity.
     */
    static Intent buildPermissionIntent(String[] permissions) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }

    public Intent createPermissionIntent(Context context, String[] permissions) {
        return buildPermissionIntent(permissions);
    }

    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> checkPermissions(Context context, String[] permissions) {
        // A null or empty request is answered at once with an empty map, so nothing is launched.
        if (permissions == null || permissions.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(Collections.<String, Boolean>emptyMap());
        }

        boolean allGranted = true;
        Map<String, Boolean> permissionMap = new ArrayMap<>();

        for (String requestedPermissionName : permissions) {

            boolean isGranted = ContextCompat.checkSelfPermission(context, requestedPermissionName) ==
                    PackageManager.PERMISSION_GRANTED;

            permissionMap.put(requestedPermissionName, isGranted);

            if (!isGranted) {
                allGranted = false;
            }
        }

        // The result is returned synchronously only when every permission is already granted.
        // Returning null tells the caller to launch the intent and wait for parseResult.
        if (allGranted) {
            return new ActivityResultContract.SynchronousResult<>(permissionMap);
        }

        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled request or missing data yields an empty map rather than null.
        if (resultCode != Activity.RESULT_OK)
            return Collections.emptyMap();

        if (intent == null)
            return Collections.emptyMap();

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> resultMap =  new HashMap<String, Boolean>();
        int size = permissions.length;
        // Permissions and grant results are paired by position; PERMISSION_GRANTED maps to true
        // and any other result to false.
        for (int i = 0; i < size; i++) {
            resultMap.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return resultMap;
    }
}
