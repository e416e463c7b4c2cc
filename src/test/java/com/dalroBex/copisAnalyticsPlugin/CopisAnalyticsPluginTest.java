/*
 * Drives the plug-in end to end through the Server class: each test builds a fresh server in a
 * temporary folder, feeds it console lines, and checks what was printed, logged or stored in
 * data.yml. Printed output goes to a buffer that System.out points at, and run clears that buffer
 * before it feeds its lines. A filter on the CopisAnalytics logger collects log messages. start
 * must come before run, and the join lines it takes are fed before loading, so those players are
 * already online when the plug-in is enabled.
 */
package com.dalroBex.copisAnalyticsPlugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the stand-in server loads it from plugin.yml, driven through its console. */
class CopisAnalyticsPluginTest {
    @TempDir
    File folder;
    File data;
    Server server;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final List<String> logged = new ArrayList<>();
    final Logger logger = Logger.getLogger("CopisAnalytics");
    final FileConfiguration seeded = new YamlConfiguration();

    @BeforeEach
    void serve() throws Exception {
        System.setOut(new PrintStream(out, true));
        // The filter stores each message and returns the result of add, which is true, so records
        // are still published as usual.
        logger.setFilter(record -> logged.add(record.getMessage()));
        data = new File(folder, "plugins/CopisAnalytics/data.yml");
        server = new Server(folder);
    }

    void start(String... before) throws Exception {
        for (String line : before) server.console(line);
        server.load(getClass().getClassLoader());
    }

    String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.console(line);
        return out.toString();
    }

    long stored(String name, String key) {
        // Totals are keyed by the UUID that Server derives from the name, so a player who never
        // joined still maps to a key, and an absent value reads as 0.
        return YamlConfiguration.loadConfiguration(data).getLong(Bukkit.getOfflinePlayer(name).getUniqueId() + "." + key);
    }

    void seed(String name, long totalPlaytime) throws Exception {
        seeded.set(Bukkit.getOfflinePlayer(name).getUniqueId() + ".totalPlaytime", totalPlaytime);
        // Server's save creates no folders, so the data folder is made here, before the plug-in
        // has created it.
        data.getParentFile().mkdirs();
        seeded.save(data);
    }

    @Test
    void enableJoinQuitAndStopKeepSessions() throws Exception {
        start("join Miner1");
        assertTrue(logged.contains("CopisAnalytics v1.2 enabled!"));
        run("join Miner2");
        assertTrue(stored("Miner1", "lastJoin") > 0 && stored("Miner2", "lastJoin") > 0);
        Thread.sleep(1100);
        run("quit Miner1");
        assertTrue(stored("Miner1", "totalPlaytime") >= 1000);
        server.stop();
        assertTrue(stored("Miner2", "totalPlaytime") >= 1000);
        assertTrue(logged.contains("CopisAnalytics disabled!"));
    }

    @Test
    void playtimeOfSelfOthersAndOfflinePlayers() throws Exception {
        start("join Miner1", "join Miner2");
        assertEquals("Console must specify a player: /playtime <player>\nPlayer not found!\n", run("playtime", "playtime Nobody"));
        Thread.sleep(1100);
        // The pattern [1-5]?[1-9] rules out a zero second count, so after the 1.1 s wait each
        // session must show at least one second.
        String seconds = "Playtime of Miner.: 0d 0h 0m [1-5]?[1-9]s\n";
        assertTrue(run("as Miner1 playtime", "playtime miner2").matches("\\[Miner1] " + seconds + seconds));
        server.stop();
        // A new Server over the same folder keeps players.properties and data.yml, so Miner2 comes
        // back as an offline player with the total saved at stop.
        serve();
        start();
        assertTrue(run("/playtime Miner2").matches(seconds));
    }

    @Test
    void tpsAndTickrateAverageTheGapsBetweenTicks() throws Exception {
        start();
        assertEquals("Current TPS: 20.00\n", run("tps"));
        long first = System.currentTimeMillis(), last = first;
        // Example: five ticks 100 ms apart leave four gaps between the first and the fifth tick,
        // so the expected rate is 4000 / 400 = 10 ticks per second.
        for (int tick = 0; tick < 5; tick++, Thread.sleep(100)) {
            last = System.currentTimeMillis();
            server.tick();
        }
        for (String answer : run("tps", "tickrate").split("\n")) {
            // substring(13) drops a 13-character label such as "Current TPS: ", and commas become
            // points for locales that print decimal commas.
            assertEquals(4000.0 / (last - first), Double.parseDouble(answer.substring(13).replace(',', '.')), 0.5);
        }
    }

    @Test
    void uptimeAndOnlinecount() throws Exception {
        start("join Miner1", "join Miner2");
        assertEquals("Server uptime: 0d 0h 0m 0s\nOnline players: 2/20\n", run("uptime", "onlinecount"));
    }

    @Test
    void topplaytimeListsTheTenHighestStoredTotals() throws Exception {
        seeded.set("settings.totalPlaytime", 5L);
        // All seeds share one configuration that is saved whole each time, so the last save holds
        // 0P to 10P and the settings entry.
        for (int i = 0; i <= 10; i++) seed(i + "P", i * 1000L);
        start("join 10P", "join 9P", "join 1P");
        assertTrue(run("topplaytime").matches("(?s)Top Playtime:\n1. 10P - 0d 0h 0m 10s\n2. 9P - .*\n10. 1P - 0d 0h 0m 1s\n"));
    }

    @Test
    void resetstatsNeedsPermissionAndNameAndRestartsOnlineSessions() throws Exception {
        seed("Miner2", 5000L);
        start("join Miner1");
        // A joined player holds no permissions while the console holds all, so only the console's
        // reset goes through.
        assertEquals("[Miner1] You do not have permission to reset stats.\nUsage: /resetstats <player>\n"
                + "Stats for Miner2 have been reset.\n", run("as Miner1 resetstats Miner2", "resetstats", "resetstats Miner2"));
        assertEquals(0, stored("Miner2", "totalPlaytime"));
        run("resetstats Miner1");
        assertTrue(run("playtime Miner1").contains("Miner1: 0d 0h 0m "));
        run("quit Miner1");
        assertTrue(stored("Miner1", "totalPlaytime") < 60000);
    }
}
