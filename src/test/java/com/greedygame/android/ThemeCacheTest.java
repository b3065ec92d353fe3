/*
 * Checks how the SDK stores downloaded themes. Each copy sits in
 * filesDir/greedygame/units/{theme}-{random}, and the themes table holds one theme_id/random_id
 * row per copy. Tests run init, mimic a restart with newProcess, change what the server's init
 * answer says and run init again. They then check folders, table rows and which requests reached
 * the server.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.sql.DungeonMaster;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeCacheTest extends SdkTestBase
{
    private File themeFolder(String theme)
    {
        // Folder layout the SDK uses, for example units/1001-a1 for the server's default answer.
        return new File(activity.getFilesDir(), "greedygame/units/" + theme);
    }

    private String storedThemes()
    {
        StringBuilder themes = new StringBuilder();
        // Rows are read in insertion order by _id and joined with spaces, so two rows give
        // "1001-a1 2002-a1".
        try (Cursor cursor = DungeonMaster.getInstance().getReadableDatabase().rawQuery("SELECT theme_id, random_id FROM themes ORDER BY _id", null))
        {
            while (cursor.moveToNext()) themes.append(cursor.getString(0)).append('-').append(cursor.getString(1)).append(' ');
        }
        return themes.toString().trim();
    }

    @Test
    public void newRandomIdReplacesTheOldCopy() throws Exception
    {
        init("logo.png");
        assertTrue(new File(themeFolder("1001-a1"), "logo.png").isFile());

        newProcess();
        // Same theme id, new random id: the old folder must go, and only the new row may remain.
        server.randomId = "b2";
        init("logo.png");
        assertFalse(themeFolder("1001-a1").exists());
        assertTrue(new File(themeFolder("1001-b2"), "logo.png").isFile());
        assertEquals("1001-b2", storedThemes());
    }

    @Test
    public void expiredThemeIsCleanedAtTheNextStart() throws Exception
    {
        // An expiry already past is still stored on this run; its cleanup is expected only at the
        // next start.
        server.expiry = System.currentTimeMillis() - 1000;
        init("logo.png");
        assertEquals("1001-a1", storedThemes());

        newProcess();
        server.themeId = "2002";
        server.expiry = System.currentTimeMillis() + 60000;
        init("logo.png");
        assertFalse(themeFolder("1001-a1").exists());
        assertEquals("2002-a1", storedThemes());
    }

    @Test
    public void themeInTheDebugFolderPreviewsOverTheServers() throws Exception
    {
        // A folder under units/debug takes the place of the server's theme. The unit path points
        // into it, and no delivery request for logo.png reaches the server.
        File preview = new File(activity.getFilesDir(), "greedygame/units/debug/preview7");
        preview.mkdirs();
        Files.write(new File(preview, "logo.png").toPath(), "preview-logo".getBytes());

        init("logo.png");
        String path = GreedyGameAgent.getInstance().getNativeUnitPath("logo.png");
        assertEquals(new File(preview, "logo.png").getPath(), path);
        assertEquals("preview-logo", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(server.received("delivery/1001-a1/logo.png").isEmpty());
    }

    @Test
    public void unitInASubfolderIsFetchedByItsPath() throws Exception
    {
        new File(serverFolder, "img").mkdirs();
        Files.write(new File(serverFolder, "img/net.png").toPath(), "net-bytes".getBytes());
        // A unit name with a slash keeps its subfolder below the theme folder, and the file is
        // requested by that path.
        init("img/net.png");
        String path = GreedyGameAgent.getInstance().getNativeUnitPath("img/net.png");
        assertTrue(path, path.endsWith("greedygame/units/1001-a1/img/net.png"));
        assertEquals("net-bytes", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals("path=1&d=1.0", server.received("delivery/1001-a1/img/net.png").get(0).query);
    }
}
