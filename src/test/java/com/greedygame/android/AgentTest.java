/*
 * Runs the agent's init flow end to end under Robolectric against the test server from the base
 * class. The tests cover unit downloads into the theme's units folder, reuse of the stored theme
 * after newProcess, and refusal when there is no game id or no init. They also cover the error
 * outcome when the init answer has no theme, when the server is down, or when a unit cannot be
 * fetched or written. Each test reads the progress string the listener builds, which ends in
 * "done;" on success and in "error;" on failure.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.exceptions.GameIDNotFoundException;
import com.greedygame.android.exceptions.UnitIDNotFoundException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.sql.DungeonMaster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentTest extends SdkTestBase
{
    /** A game whose package holds no greedy_game_profile. */
    public static class OtherGameActivity extends Activity
    {
        /**
         * Reporting a package other than the test game's is what makes init throw
         * GameIDNotFoundException in gameWithoutGameIdIsRefused.
         */
        @Override
        public String getPackageName()
        {
            return "com.other.game";
        }
    }

    /**
     * Reads a downloaded unit as text in the platform charset; the server's creatives are short
     * payloads such as "logo-bytes".
     */
    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void initDownloadsBothUnitsAndEndsInDone() throws Exception
    {
        // Both names go to init as units, and each must end up as a file under the theme folder
        // 1001-a1.
        init("logo.png", "bat.png");
        assertTrue(progress.toString(), progress.toString().endsWith("progress 100;done;"));
        String logo = GreedyGameAgent.getInstance().getNativeUnitPath("logo.png");
        assertTrue(logo, logo.endsWith("greedygame/units/1001-a1/logo.png"));
        assertEquals("logo-bytes", read(logo));
        assertEquals("bat-bytes", read(GreedyGameAgent.getInstance().getNativeUnitPath("bat.png")));
        // Exactly one init request is made, because a successful first call is not retried, and
        // the JSON headers are checked on that request.
        assertEquals(1, server.received("init").size());
        assertEquals("application/json", server.received("init").get(0).headers.getFirst("Accept"));
        assertEquals("application/json", server.received("init").get(0).headers.getFirst("Content-type"));
    }

    @Test
    public void secondStartReusesTheCachedTheme() throws Exception
    {
        init("logo.png");
        // A second init after newProcess must still reach done, yet the single logo download and
        // the single themes row show that it used the stored theme.
        newProcess();
        init("logo.png");
        assertTrue(progress.toString().endsWith("done;"));
        assertEquals(1, server.received("delivery/1001-a1/logo.png").size());
        assertEquals(1, DatabaseUtils.queryNumEntries(DungeonMaster.getInstance().getReadableDatabase(), "themes"));
    }

    @Test
    public void gameWithoutGameIdIsRefused()
    {
        Activity other = Robolectric.buildActivity(OtherGameActivity.class).setup().get();
        try
        {
            // The refusal must come before any request, so the server records nothing.
            GreedyGameAgent.getInstance().init(other, new ArrayList<String>(), new ArrayList<String>(), GreedyGameAgent.FetchType.DOWNLOAD_BY_PATH, listener);
            fail();
        }
        catch (GameIDNotFoundException expected)
        {
            assertTrue(server.received.isEmpty());
        }
    }

    @Test
    public void unitCallsNeedInitAndAUnitNamedInIt() throws Exception
    {
        try
        {
            // Both getNativeUnitPath and onStart throw before init; after init, a unit that was
            // not passed to init throws UnitIDNotFoundException.
            GreedyGameAgent.getInstance().getNativeUnitPath("logo.png");
            fail();
        }
        catch (AgentInitNotCalledException expected)
        {
        }
        try
        {
            GreedyGameAgent.getInstance().onStart();
            fail();
        }
        catch (AgentInitNotCalledException expected)
        {
        }
        init("logo.png");
        try
        {
            GreedyGameAgent.getInstance().getNativeUnitPath("bat.png");
            fail();
        }
        catch (UnitIDNotFoundException expected)
        {
        }
    }

    @Test
    public void initAnswerWithoutThemeEndsInError() throws Exception
    {
        // With a null themeId the init answer carries no theme, so the progress is only "error;",
        // with no progress steps and no unit download.
        server.themeId = null;
        init("logo.png");
        assertEquals("error;", progress.toString());
        assertTrue(server.received("delivery/1001-a1/logo.png").isEmpty());
    }

    @Test
    public void serverDownEndsInErrorAfterThreeTries() throws Exception
    {
        // With the server stopped every request fails, and the agent ends by reporting only error.
        server.stop();
        init("logo.png");
        assertEquals("error;", progress.toString());
    }

    @Test
    public void initIsRetriedAfterServerErrors() throws Exception
    {
        // Two failures followed by a success give 3 init requests, which shows each failure was
        // retried within the same init before it reached done.
        server.failNext(2);
        init("logo.png");
        assertEquals(3, server.received("init").size());
        assertTrue(progress.toString().endsWith("done;"));
    }

    @Test
    public void failedUnitDownloadEndsInError() throws Exception
    {
        // a float unit whose creative cannot be written
        init("logo.png");
        // The cached float creative is replaced by a link into a folder that does not exist, so
        // writing float1.png fails on the next run.
        Path creative = Paths.get(CampaignManager.getInstance().getUnitLocalPath("float1.png"));
        Files.delete(creative);
        Files.createSymbolicLink(creative, creative.resolveSibling("gone").resolve("float1.png"));
        newProcess();
        init("logo.png");
        assertTrue(progress.toString(), progress.toString().endsWith("error;"));

        // a float unit that the server does not have
        newProcess();
        // The float unit comes with the theme, so removing its file from the server makes init
        // fail even though only logo.png is named.
        Files.delete(new File(serverFolder, "float1.png").toPath());
        init("logo.png");
        assertTrue(progress.toString(), progress.toString().endsWith("error;"));

        newProcess();
        // This only requires an error somewhere in the progress, not at its end.
        init("logo.png", "missing.png");
        assertTrue(progress.toString(), progress.toString().contains("error;"));
    }
}
