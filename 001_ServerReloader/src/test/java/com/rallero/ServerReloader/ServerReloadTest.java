/*
 * Checks the reload plugin end to end on an in-process server. Each test calls Server.inProcess,
 * which wipes plugins/, writes any given files and loads the plugins, then drives the server with
 * console lines, player lines and ticks, and compares everything printed. printed() returns the
 * captured output and clears it, so each assertion covers only what happened since the previous
 * call. settings() rereads the settings file, so it shows what the plugin last saved. Ticks run 20
 * a second, so 1200 ticks make one minute.
 */
package com.rallero.ServerReloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** Drives the part on the stand-in server, in ticks (20 a second). */
class ServerReloadTest {
    /**
     * A relative path, resolved from the working directory, the same way inProcess resolves the
     * files it writes.
     */
    static final String SETTINGS = "plugins/ServerReloader/plugin.settings";
    static final String ENABLED = "[INFO] ServerReloader has been enabled.\n";
    static final String DISABLED = "[INFO] ServerReloader has been disabled.\n";

    /**
     * Loads the file anew on every call, so a value read after a command reflects what the plugin
     * wrote to disk; it throws if the file was never written.
     */
    static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(SETTINGS))) {
            settings.load(in);
        }
        return settings;
    }

    @Test
    void firstStartWritesTheDefaults() throws IOException {
        Server server = Server.inProcess();
        assertEquals(ENABLED, server.printed());
        // Properties is a Map, so this equality demands exactly these three keys with these string
        // values and no others.
        assertEquals(Map.of("autoreload", "false", "time", "5", "displaytext", "true"), settings());
    }

    @Test
    void reloadsOnItsOwnAsTheSettingsSay() throws IOException {
        // With autoreload on and a two-minute period, the countdown starts as soon as the plugin
        // is enabled, so its announcement follows the enable line.
        Server server = Server.inProcess(SETTINGS, "autoreload=true\ntime=2\ndisplaytext=true\n");
        String announced = "§aReload Complete\n§d[Server] The server will reload in 2 minutes\n";
        assertEquals(ENABLED + announced, server.printed());
        // 1200 ticks is one minute, half of time=2, so the half-way warning reads 1 minute.
        server.ticks(1200);
        assertEquals("[Server] Server Reloading in 1 minutes\n", server.printed());
        // By tick 2100 in all, the ten-second warning must have been printed, with nothing else
        // since the previous check.
        server.ticks(900);
        assertEquals("[Server] Server Reloading in 10 seconds\n", server.printed());
        server.ticks(300);
        // At tick 2400 the reload disables and re-enables the plugin, which reads autoreload=true
        // again and announces a fresh countdown.
        assertEquals("[Server] Server Reloading\n" + DISABLED + ENABLED + announced, server.printed());
    }

    @Test
    void helpListsTheCommands() throws IOException {
        Server server = Server.inProcess();
        // Discards the enable line so the next assertion sees only the help.
        server.printed();
        String help = "[to alice] The correct format is \"/serverreload <time in minutes>\"\n"
                + "[to alice] Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off\n"
                + "[to alice] Using /serverreload help - Will list the help file\n"
                + "[to alice] Using /serverstop <time in minutes> will stop the server in that ammount of time\n";
        server.run("@alice /serverreload help");
        assertEquals(help, server.printed());
        // /serverstop help must answer with the same four lines as /serverreload help.
        server.run("@alice /serverstop help");
        assertEquals(help, server.printed());
    }

    @Test
    void autoreloadSwitchSurvivesTheReloadAndCountsFromTheConfiguredMinutes() throws IOException {
        Server server = Server.inProcess();
        server.run("op alice");
        server.printed();
        String on = "[to alice] AutoReload changed to §4true\n§aReload Complete\n§d[Server] The server will reload in 5 minutes\n";
        server.run("@alice /serverreload autoreload true");
        // A second switch-on repeats the whole reply, yet the 6000 ticks below show only one
        // countdown, so the repeat must not start another.
        server.run("@alice /serverreload autoreload true");
        server.run("@alice /serverreload 1");
        assertEquals(on + on + "[to alice] §4This is not allowed when auto reload in activated. Contact an admin for more information\n", server.printed());
        assertEquals("true", settings().getProperty("autoreload"));
        // 6000 ticks is the configured five minutes, not the one minute asked by hand; the
        // half-way line reads 2 minutes, the whole-number half of 5.
        server.ticks(6000);
        assertEquals("[Server] Server Reloading in 2 minutes\n[Server] Server Reloading in 10 seconds\n[Server] Server Reloading\n"
                + DISABLED + ENABLED + "§aReload Complete\n§d[Server] The server will reload in 5 minutes\n", server.printed());

        // Switching off must also end the countdown that the re-enabled plugin started, as the
        // silent 6000 ticks below show.
        server.run("@alice /serverreload autoreload false");
        assertEquals("[to alice] AutoReload changed to §4false\n", server.printed());
        assertEquals("false", settings().getProperty("autoreload"));
        server.ticks(6000);
        assertEquals("", server.printed());
    }

    @Test
    void onlyAnOpReloadsByHand() throws IOException {
        Server server = Server.inProcess();
        // bob is not an op, so none of these five commands may print anything or start a
        // countdown.
        server.run("@bob /serverreload 2");
        server.run("@bob /serverstop 2");
        server.run("@bob /serverreload");
        server.run("@bob /serverreload autoreload");
        server.run("@bob /serverreload autoreload true");
        server.ticks(2400);
        assertEquals(ENABLED, server.printed());
        assertEquals("false", settings().getProperty("autoreload"));

        server.run("op alice");
        server.run("@alice /serverreload 2");
        // The console's reply carries no [to ...] prefix, and [alice] is the form the server's say
        // command gives a line sent as alice.
        assertEquals("Made alice a server operator\n[alice] The server will reload in 2 minutes\n", server.printed());
        server.ticks(1200);
        assertEquals("[alice] Server Reloading in 1 minutes\n", server.printed());
        server.ticks(900);
        assertEquals("[alice] Server Reloading in 10 seconds\n", server.printed());
        server.ticks(300);
        // The reload was asked by hand and autoreload is still off, so nothing is announced after
        // the re-enable.
        assertEquals("[alice] Server Reloading\n" + DISABLED + ENABLED, server.printed());
    }

    @Test
    void eachStopCountdownShowsItsOwnMinutes() throws IOException {
        Server server = Server.inProcess();
        server.run("op alice");
        server.run("@alice /serverstop 2");
        server.ticks(100);
        server.run("@alice /serverstop 10");
        // Each announcement carries the minutes of its own command: 2, then 10.
        assertEquals(ENABLED + "Made alice a server operator\n[alice] The server will stop in 2 minutes\n"
                + "[alice] The server will stop in 10 minutes\n", server.printed());
        // Tick 1200 in all is one minute into the two-minute countdown; the ten-minute one has
        // nothing to say yet.
        server.ticks(1100);
        assertEquals("[alice] Server Stopping in 1 minutes\n", server.printed());
        server.ticks(900);
        assertEquals("[alice] Server Stopping in 10 seconds\n", server.printed());
        server.ticks(300);
        // The stop at tick 2400 cancels every scheduled task, so the ten-minute countdown never
        // warns; the server then prints its stop line and disables the plugin.
        assertEquals("[alice] Server Stopping\nStopping the server\n" + DISABLED, server.printed());
    }

    @Test
    void withoutDisplaytextReloadsSilently() throws IOException {
        // With displaytext=false the one-minute reload still happens at tick 1200, but neither the
        // announcement nor any warning is printed.
        Server server = Server.inProcess(SETTINGS, "autoreload=true\ntime=1\ndisplaytext=false\n");
        server.ticks(1200);
        assertEquals(ENABLED + DISABLED + ENABLED, server.printed());
    }
}
