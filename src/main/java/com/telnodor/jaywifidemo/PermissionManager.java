package com.telnodor.jaywifidemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionManager
{
    public final static  int LOCATION_REQUEST_CODE=10;
    public final static  int WRITE_SETTINGS_REQUEST_CODE=11;

    @TargetApi(23)
    public  static boolean HasPermission(Activity activity,String permission)
    {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    public  static void RequestPermission(Activity activity,String permission,int requiststCode)
    {
        activity.requestPermissions(new String[]{permission}, requiststCode);
    }

}
