/*
 * Sends debug command broadcasts through CommandReceiver and reads the agent's answers from the
 * app's broadcasts that carry the acknowledgement action. The tests cover changing the api base,
 * which takes effect after newProcess, and status and debug queries. They also cover commands
 * addressed to another package and turning file logging on and off across a restart.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.receivers.CommandReceiver;

import adapi.AdApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends SdkTestBase
{
    /**
     * Sender package placed in each command's from extra; the acknowledgement is addressed back to
     * this package.
     */
    private static final String DEBUGGER = "com.example.debugger";

    /** Sends a command as the debugging tool does and returns the SDK's acknowledgement, if any. */
    private Intent commandTo(String to, String cmd, String... extras)
    {
        Intent command = new Intent(CommandReceiver.ACTION).putExtra("cmd", cmd).putExtra("to", to)
                .putExtra("from", DEBUGGER).putExtra("id", cmd + "-1");
        // The extras must come in key and value pairs.
        for (int i = 0; i < extras.length; i += 2) command.putExtra(extras[i], extras[i + 1]);
        // The app's broadcast history keeps every intent sent during the test, so comparing the
        // counts before and after the send picks out a new answer.
        int before = acks().size();
        activity.sendBroadcast(command);
        // Idling the main looper delivers the broadcast to the receiver, so any answer already
        // exists when the call returns.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> acks = acks();
        // Returns null when the command drew no answer, as happens for most commands addressed to
        // another package.
        return acks.size() > before ? acks.get(acks.size() - 1) : null;
    }

    private Intent command(String cmd, String... extras)
    {
        return commandTo(activity.getPackageName(), cmd, extras);
    }

    private List<Intent> acks()
    {
        List<Intent> acks = new java.util.ArrayList<Intent>();
        // Keeps only the acknowledgement broadcasts and leaves out the commands the test sent
        // itself.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if ("com.greedygame.broadcast".equals(sent.getAction())) acks.add(sent);
        return acks;
    }

    @Test
    public void apiBaseIsSetAcknowledgedAndUsedFromTheNextStart() throws Exception
    {
        init("logo.png");
        // The second server uses the same folder, so the switch shows only in which server counts
        // the init.
        AdApiServer other = new AdApiServer(serverFolder);
        try
        {
            Intent set = command("set_api_base", "value", other.getBase());
            assertEquals("ack", set.getStringExtra("cmd"));
            assertEquals(DEBUGGER, set.getPackage());
            assertEquals("set_api_base", set.getStringExtra("requestcmd"));
            assertTrue(set.getBooleanExtra("success", false));
            assertEquals(other.getBase(), command("get_api_base").getStringExtra("value"));

            // After the restart, init goes to the new base while the old server still counts only
            // its first init.
            newProcess();
            init("logo.png");
            assertEquals(1, other.received("init").size());
            assertEquals(1, server.received("init").size());
        }
        finally
        {
            other.stop();
        }
    }

    @Test
    public void statusCommandsAreAnswered() throws Exception
    {
        init("logo.png");
        // set_debug on turns isDebugCampaign on and shows in app_status as debug_status, while
        // logstatus stays false because logging was never turned on.
        assertEquals("8.1", command("get_sdkv").getStringExtra("value"));
        assertTrue(command("set_debug", "value", "on").getBooleanExtra("success", false));
        assertTrue(command("get_debug").getBooleanExtra("value", false));
        assertTrue(GreedyGameAgent.getInstance().isDebugCampaign);
        Intent status = command("app_status");
        assertFalse(status.getBooleanExtra("logstatus", true));
        assertTrue(status.getBooleanExtra("debug_status", false));
        // discovery is answered even when it is addressed to another package, with this app's
        // package as from; get_sdkv sent to that package gets no answer.
        assertEquals(activity.getPackageName(), commandTo("com.other.game", "discovery").getStringExtra("from"));
        assertNull(commandTo("com.other.game", "get_sdkv"));
    }

    @Test
    public void logOnWritesAFileThatStaysOnAfterARestart() throws Exception
    {
        init("logo.png");
        // The log file is created as logs/ plus the given filename under the app's files folder,
        // and it must contain the start line.
        assertTrue(command("log", "value", "on", "filename", "session.log").getBooleanExtra("success", false));
        File log = new File(activity.getFilesDir(), "logs/session.log");
        await(() -> log.isFile() && new String(Files.readAllBytes(log.toPath())).contains("[10.3.1] Starting logfile"));

        newProcess();
        init("logo.png");
        // After the restart the same file receives the init lines and app_status reports logging
        // on, so the setting survives newProcess.
        await(() -> new String(Files.readAllBytes(log.toPath())).contains("[9.6.6] INIT get request"));
        assertTrue(command("app_status").getBooleanExtra("logstatus", false));

        assertTrue(command("log", "value", "off").getBooleanExtra("success", false));
        // Once logging is off, an onStart followed by a pause must leave the file length
        // unchanged.
        long length = log.length();
        GreedyGameAgent.getInstance().onStart();
        Thread.sleep(200);
        assertEquals(length, log.length());
    }
}
