/*
 * Reports whether this application may post notifications by asking AppOpsManager through
 * reflection. It looks up checkOpNoThrow and the OP_POST_NOTIFICATION constant, then calls the
 * method with that constant, the application's uid and its package name. If any of the five caught
 * reflection exceptions occurs, it is logged and the method returns false.
 */
package app.util2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.log.ErrorLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilities for managing notification permissions.
 */
public abstract class NotificationPermissions {

    /**
     * Determine whether notifications are currently permitted for the application.
     *
     * @param context The caller execution context.
     * @return {@code true} if notifications are permitted.
     */
    public static boolean isNotificationAllowed (Context context) {
        boolean notification_allowed = false;
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.
                getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.
                getDeclaredField("OP_POST_NOTIFICATION");
            // Because the field is static, the object passed to get is ignored and the constant's
            // value is read.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            int checkOpResult = (Integer) checkOpNoThrowMethod.invoke
                (appOpsManager, value, uid, packageName);
            // Only MODE_ALLOWED counts as permitted, so every other mode returns false.
            notification_allowed =
                checkOpResult == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            ErrorLogger.logError(e, 439);
        } catch (NoSuchMethodException e) {
            ErrorLogger.logError(e, 292);
        } catch (NoSuchFieldException e) {
            ErrorLogger.logError(e, 441);
        } catch (InvocationTargetException e) {
            ErrorLogger.logError(e, 442);
        } catch (IllegalAccessException e) {
            ErrorLogger.logError(e, 443);
        }
        return (notification_allowed);
    }

}
