/*
 * Tracks which theme is active, either one sent by the server or a local debug preview, and maps
 * unit file names to paths inside that theme's storage folder. The first getInstance call builds
 * the object: it chooses external or internal storage, picks a preview theme from the debug
 * folder, and deletes the files and database rows of expired themes. incomingThemeFromServer must
 * run before setActiveTheme, getActiveThemeID and any non-preview path lookup. It records the ID
 * and expiry, checks the cache, and clears an older stored copy. When a preview theme is present,
 * it overrides the server theme in every getter.
 */
package com.greedygame.android.helper;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CampaignManager        // Singleton Class
{
    /**
     * Synchronized so that concurrent first calls build only one instance, because construction
     * deletes files and database rows.
     */
    public static synchronized CampaignManager getInstance ()
    {
        if (mInstance == null)
        {
            mInstance = new CampaignManager ();
        }
        return mInstance;
    }

    private static CampaignManager mInstance = null;

    private String themeIdFromServer;
    private static String         previewThemeId;
    /**
     * Static and set only by incomingThemeFromServer; when it is true, setActiveTheme skips the
     * database insert.
     */
    private static boolean        isAlreadyCached = false;
    private        boolean        isExternal      = false;
    private static long           incomingExpiry  = RequestConstants.THEME_EXPIRY_DEFAULT; // default expiry value

    private Context mContext = null;

    private final DungeonMaster   dungeonMaster;
    private final SharedPrefHelper prefHelper;

    private CampaignManager()
    {
        mContext = GreedyGameAgent.getAppContext ();
        dungeonMaster = DungeonMaster.getInstance ();
        prefHelper = SharedPrefHelper.getSharedPrefHelper ();
        // External storage is used only when write permission is granted and the card is mounted.
        // Every later path call and clearThemeData read this flag, so it must be set before
        // getPreviewTheme runs.
        isExternal = PermissionManager.getInstance ().has (Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                Environment.MEDIA_MOUNTED
                        .equals (Environment.getExternalStorageState ());
        previewThemeId = getPreviewTheme ();

        // Each expired theme first loses its folder, then all of their rows go in a single
        // deleteThemes call.
        ArrayList<ThemesObject> expiredThemeList = dungeonMaster.getExpiredThemes (System.currentTimeMillis ());

        ArrayList<String> themeIDList = new ArrayList<String> ();
        for ( ThemesObject expiredTheme : expiredThemeList )
        {
            clearThemeData (expiredTheme.getThemeID (), expiredTheme.getRandomID ());
            themeIDList.add (String.valueOf (expiredTheme.getID ()));
        }
        dungeonMaster.deleteThemes (themeIDList);
    }

    /**
     * The ID is expected as themeID-randomID and is split at the first dash, so "42-ab-c" gives
     * themeID "42" and randomId "ab-c". A null or empty ID still overwrites the stored ID and expiry
     * but leaves isAlreadyCached unchanged.
     */
    public void incomingThemeFromServer ( String themeId, long expiry )
    {
        themeIdFromServer = themeId;
        incomingExpiry = expiry;

        if (!StringUtils.isNullOrEmpty (themeIdFromServer))
        {
            int    indexDash    = themeIdFromServer.indexOf ('-');
            String themeID          = themeIdFromServer.substring (0, indexDash);
            String randomId     = themeIdFromServer.substring (indexDash + 1, themeIdFromServer.length ());
            isAlreadyCached = dungeonMaster.isThemeCached (themeID, randomId);
            if (!isAlreadyCached)
            {
                // When the pair is not cached, any record that getThemeUpdated returns has its
                // folder and row removed before setActiveTheme inserts the new one.
                ThemesObject expiredTheme = dungeonMaster.getThemeUpdated (themeID, randomId);
                if (expiredTheme != null)
                {
                    clearThemeData (expiredTheme.getThemeID (), expiredTheme.getRandomID ());
                    dungeonMaster.deleteTheme (expiredTheme.getID ());
                }
            }
        }
    }


    public boolean isPreview ()
    {
        return !StringUtils.isNullOrEmpty (previewThemeId);
    }


    /**
     * Returns the first name listed in the debug folder, or null when createDirectory gives
     * nothing or the folder is empty. File.list order is unspecified, so with several entries the
     * choice is arbitrary.
     */
    private String getPreviewTheme ()
    {
        String sDir = FileUtils.createDirectory (mContext, "greedygame/units/debug", isExternal);

        if (!StringUtils.isNullOrEmpty (sDir))
        {
            File   fileDir = new File (sDir);
            String[] array = fileDir.list ();

            if (array != null && array.length > 0)
            {
                previewThemeId = array[0];
                return array[0];
            }
            return null;
        }
        return null;
    }

    /**
     * @return theme id received from the server, if not preview
     *         previewThemeId from storage, if preview
     */
    public String getActiveTheme ()
    {
        if (isPreview ())
        {
            return previewThemeId;
        }

        if (!StringUtils.isNullOrEmpty (themeIdFromServer))
        {
            return themeIdFromServer;
        }
        return null;
    }


    /**
     * Stores the incoming theme in the database if it is not already cached
     */
    public void setActiveTheme ()
    {
        // Needs incomingThemeFromServer to have run with a dash-separated ID, because it splits
        // themeIdFromServer the same way and stores the pair with incomingExpiry.
        if (!isAlreadyCached)
        {
            int    indexBetween       = themeIdFromServer.indexOf ('-');
            String themeID                = themeIdFromServer.substring (0, indexBetween);
            String randomId           = themeIdFromServer.substring (indexBetween + 1, themeIdFromServer.length ());
            ThemesObject themesObject = new ThemesObject ();
            themesObject.setThemeID (themeID);
            themesObject.setRandomID (randomId);
            themesObject.setExpiryAt (incomingExpiry);
            dungeonMaster.addTheme (themesObject);
        }
    }

    public String getActiveThemeID ()
    {
        // Returns only the part before the first dash, so "42-abc" yields "42"; a preview theme is
        // ignored here.
        return !TextUtils.isEmpty (themeIdFromServer) ? themeIdFromServer.substring (0, themeIdFromServer.indexOf ('-')) :
                null;
    }


    /**
     * return the local path of the file by prepending the path from this function
     * Default is sdcard, if external storage is not found, returns internal storage location
     *
     * @param unit - file name of the required file
     * @return path of the unit
     */
    public String getUnitLocalPath ( String unit )
    {
        // Example: server theme "42-abc" and unit "img/logo.png" give out
        // "greedygame/units/42-abc/img" and file name "logo.png". In preview mode the debug folder
        // is the base instead.
        String out;
        String base;
        if (isPreview ())
        {
            base = "greedygame/units/debug";
            out = base + File.separator + previewThemeId;
        }
        else
        {
            if (StringUtils.isNullOrEmpty (themeIdFromServer))
            {
                return null;
            }

            base = "greedygame/units";
            out = base + File.separator + themeIdFromServer;
        }

        File fileParent = new File (unit);
        if (!StringUtils.isNullOrEmpty (fileParent.getParent ()))
        {
            out += File.separator + fileParent.getParent ();
        }
        // Rejects unit names whose '..' segments would leave the base folder, returning null
        // before any file is created.
        if (!isWithin (base, out + File.separator + fileParent.getName ()))
        {
            return null;
        }
        return FileUtils.createFile (mContext, out, fileParent.getName (), isExternal);
    }

    /**
     * Both paths are resolved under the internal files directory and canonicalised, so
     * "greedygame/units/x/../../y" becomes .../greedygame/y and fails the prefix test. An
     * IOException counts as outside.
     */
    private boolean isWithin ( String baseDir, String path )
    {
        try
        {
            String root   = new File (mContext.getFilesDir (), baseDir).getCanonicalPath ();
            String target = new File (mContext.getFilesDir (), path).getCanonicalPath ();
            // The trailing separator stops a sibling such as "greedygame/units2" from matching,
            // and the base folder itself does not count as within.
            return target.startsWith (root + File.separator);
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public String getActivePath ()
    {
        String out = null;
        if (isPreview ())
        {
            out = "greedygame/units/debug/" + previewThemeId;
        }
        else
        {
            if (!StringUtils.isNullOrEmpty (themeIdFromServer))
            {
                out = "greedygame/units/" + themeIdFromServer;
            }
        }
        // Preview paths lie under greedygame/units/debug, so one base check covers both cases; the
        // result is null when neither theme is set.
        return out != null && isWithin ("greedygame/units", out) ? FileUtils.createDirectory (mContext, out, isExternal) : null;
    }

    /**
     * Gives the same result as getActiveTheme, because isPreview tests this same previewThemeId.
     */
    public String getIncomingTheme ()
    {
        if (!StringUtils.isNullOrEmpty (previewThemeId))
        {
            return previewThemeId;
        }
        else
        {
            if (!StringUtils.isNullOrEmpty (themeIdFromServer))
            {
                return themeIdFromServer;
            }
        }

        return null;
    }

    public boolean isThemeCached ()
    {
        return isAlreadyCached;
    }


    /**
     * Synchronized so that deletions from the constructor and from incomingThemeFromServer don't
     * overlap. Storage exceptions are logged, and the theme_id preference is cleared either way.
     */
    private synchronized void clearThemeData ( String themeId, String randomId )
    {
        try
        {
            File   parentFile    = null;
            String incomingTheme = themeId + "-" + randomId;
            String storageDir    = "greedygame/units/" + incomingTheme;
            try
            {
                if (isExternal)
                {
                    parentFile = mContext.getExternalFilesDir (storageDir);
                }
                else
                {
                    File sDir = mContext.getFilesDir ();
                    parentFile = new File (sDir, storageDir);

                }
            }
            catch ( Exception e )
            {
                Logger.getLogger ().e ("[14.1] Exception in reading file storage", e);
            }

            if (parentFile != null && parentFile.exists ())
            {
                FileUtils.delete (parentFile);
            }
        }
        catch ( Exception e )
        {
            Logger.getLogger ().e ("[14.1] Exception in reading file storage", e);
        }
        prefHelper.add ("theme_id", (String) null);
    }
}
