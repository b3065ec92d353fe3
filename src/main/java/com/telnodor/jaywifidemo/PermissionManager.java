/*
 * Thin static wrappers over the API 23 runtime-permission calls, plus request codes that tag each
 * request so its later result can be matched.
 */
package com.telnodor.jaywifidemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionManager
{
    public final static  int LOCATION_REQUEST_CODE=10;
    public final static  int WRITE_SETTINGS_REQUEST_CODE=11;

    /**
     * The annotation only silences the API-level check, so callers must test the SDK level first,
     * as WifiAndroidPlugin does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public  static boolean HasPermission(Activity activity,String permission)
    {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public  static void RequestPermission(Activity activity,String permission,int requestCode)
    {
        // The system dialog runs asynchronously; the outcome arrives later in the activity's
        // onRequestPermissionsResult with this requestCode, not as a return value.
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

}
