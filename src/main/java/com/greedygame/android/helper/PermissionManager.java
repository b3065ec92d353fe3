/*
 * Reports which runtime permissions the host app holds, reading the agent's application context on
 * each check so that the results follow later grants. CampaignManager uses it to decide on
 * external storage.
 */
package com.greedygame.android.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.greedygame.android.agent.GreedyGameAgent;

import java.util.ArrayList;

public class PermissionManager
{
    /**
     * unavailablePermissions checks only these four; ACCESS_FINE_LOCATION is checked only by
     * hasLocationPerms.
     */
    private ArrayList<String> permissionList = new ArrayList<String> ();
    private static PermissionManager permissionManager;

    public static PermissionManager getInstance ()
    {

        if (permissionManager == null)
        {
            permissionManager = new PermissionManager ();
        }
        return permissionManager;
    }


    private PermissionManager()
    {
        permissionList.add (Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add (Manifest.permission.GET_ACCOUNTS);
        permissionList.add (Manifest.permission.READ_PHONE_STATE);
    }


    /**
     * Returns a new list, in the order added, of the listed permissions not granted; it is empty
     * when all four are granted.
     */
    public ArrayList<String> unavailablePermissions ()
    {

        ArrayList<String> unavailablePerms = new ArrayList<String> ();
        for ( String permission : permissionList )
        {
            if (!has (permission)) unavailablePerms.add (permission);
        }
        return unavailablePerms;
    }

    /**
     * finds if the app has the required permission
     *
     * @param permission - AndroidManifest.permission.PERMISSION
     * @return true/false
     */
    public boolean has ( String permission )
    {
        // Returns false when the agent has no application context yet, so calls made before init
        // report every permission as missing.
        Context context = GreedyGameAgent.getAppContext ();
        return context != null && context.checkCallingOrSelfPermission (permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasLocationPerms ()
    {
        return has (Manifest.permission.ACCESS_COARSE_LOCATION) || has (Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
