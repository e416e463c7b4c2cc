/*
 * Tracks per-player playtime in a YAML file keyed by player UUID, estimates ticks per second from
 * recent tick timestamps, and answers the chat commands routed in onCommand. A join stores
 * "<uuid>.lastJoin", and a quit or onDisable adds the elapsed session to "<uuid>.totalPlaytime",
 * so stored totals exclude any session still open. The shared FileConfiguration is loaded in
 * onEnable, and every handler reads and writes it after that. A repeating task fills a 100-slot
 * ring of timestamps that getTPS reads on demand. The playtime command adds an online player's
 * open session on the fly.
 */
package com.dalroBex.copisAnalyticsPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CopisAnalyticsPlugin extends JavaPlugin implements Listener {

    private File dataFile;
    private FileConfiguration data;

    private long serverStart;
    /**
     * Slot i % 100 holds the timestamp of tick i, so the ring keeps the latest 100 ticks and
     * overwrites older ones.
     */
    private final long[] tickTimes = new long[100]; // store last 100 ticks
    /**
     * Counts the ticks recorded so far and also gives the next slot to write.
     */
    private int tickIndex = 0;

    @Override
    public void onEnable() {
        getLogger().info("CopisAnalytics v1.2 enabled!");
        // Taken at plugin enable, so the uptime command measures time since this point.
        serverStart = System.currentTimeMillis();

        getServer().getPluginManager().registerEvents(this, this);

        // Initialize data file
        dataFile = new File(getDataFolder(), "data.yml");
        // On first run the folder and an empty file are created. A failure is only printed, and
        // loading still proceeds.
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);

        // Set lastJoin for players already online
        for (Player player : Bukkit.getOnlinePlayers()) {
            data.set(player.getUniqueId() + ".lastJoin", System.currentTimeMillis());
            if (data.get(player.getUniqueId() + ".totalPlaytime") == null) {
                data.set(player.getUniqueId() + ".totalPlaytime", 0L);
            }
        }

        startTickTracking();
        saveData();
    }

    @Override
    public void onDisable() {
        // Folds each online player's open session into the total before the final save, since no
        // quit event follows for them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlaytime(player);
        }
        saveData();
        getLogger().info("CopisAnalytics disabled!");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Overwrites lastJoin on every join. The total is seeded with 0 only when absent, so
        // earlier totals survive.
        data.set(player.getUniqueId() + ".lastJoin", System.currentTimeMillis());
        if (data.get(player.getUniqueId() + ".totalPlaytime") == null) {
            data.set(player.getUniqueId() + ".totalPlaytime", 0L);
        }
        saveData();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        updatePlaytime(player);
        saveData();
    }

    /**
     * Adds now minus lastJoin to the stored total. For example, lastJoin 1,000,000, now 1,600,000
     * and total 300,000 give 900,000. lastJoin is left unchanged, so callers invoke this once per
     * session end.
     */
    private void updatePlaytime(Player player) {
        long lastJoin = data.getLong(player.getUniqueId() + ".lastJoin");
        long total = data.getLong(player.getUniqueId() + ".totalPlaytime");
        total += System.currentTimeMillis() - lastJoin;
        data.set(player.getUniqueId() + ".totalPlaytime", total);
    }

    private void saveData() {
        // Guards against a save before onEnable has set both fields.
        if (data == null || dataFile == null) return;
        try {
            data.save(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startTickTracking() {
        // Runs every tick with no delay, on the server thread, so the timestamps are real tick
        // times and tickIndex is shared with getTPS without crossing threads.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            tickTimes[tickIndex % tickTimes.length] = System.currentTimeMillis();
            tickIndex++;
        }, 0L, 1L);
    }

    private double getTPS() {
        // The window spans at most 99 gaps between 100 timestamps, all inside the 100-slot ring.
        // Before two ticks are recorded, 20 is reported.
        int count = Math.min(tickIndex - 1, tickTimes.length - 1);
        if (count < 1) return 20.0;
        // With tickIndex 250, count is 99, first is slot 50 (tick 150) and last is slot 49 (tick
        // 249).
        long first = tickTimes[(tickIndex - 1 - count + tickTimes.length) % tickTimes.length];
        long last = tickTimes[(tickIndex - 1 + tickTimes.length) % tickTimes.length];
        // For example, 99 gaps spanning 4900 ms give 49.5 ms per tick and 20.2 TPS, which the
        // cap lowers to 20.
        double averageTickTime = (double)(last - first) / count; // ms per tick
        return Math.min(1000.0 / averageTickTime, 20.0);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Names are lowercased before matching. An unmatched name returns false, which makes
        // Bukkit show the command's usage.
        switch (command.getName().toLowerCase()) {
            case "playtime":
                handlePlaytime(sender, args);
                return true;
            case "tps":
            case "tickrate":
                handleTPS(sender);
                return true;
            case "uptime":
                handleUptime(sender);
                return true;
            case "topplaytime":
                handleTopPlaytime(sender);
                return true;
            case "onlinecount":
                handleOnlineCount(sender);
                return true;
            case "resetstats":
                handleResetStats(sender, args);
                return true;
        }
        return false;
    }

    private void handlePlaytime(CommandSender sender, String[] args) {
        // A player with no argument is looking up themselves. The console has no self, so it must
        // name someone.
        if (!(sender instanceof Player) && args.length < 1) {
            sender.sendMessage("§cConsole must specify a player: /playtime <player>");
            return;
        }

        OfflinePlayer target;

        if (args.length >= 1) {
            // An online player is matched first. Otherwise a name that has never joined is
            // rejected.
            Player online = Bukkit.getPlayer(args[0]);
            if (online != null) target = online;
            else {
                target = Bukkit.getOfflinePlayer(args[0]);
                if (!target.hasPlayedBefore() && !target.isOnline()) {
                    sender.sendMessage("§cPlayer not found!");
                    return;
                }
            }
        } else target = (Player) sender;

        UUID uuid = target.getUniqueId();
        long totalPlaytime = data.getLong(uuid + ".totalPlaytime");

        // The open session is not stored until quit, so it is added here. If joined 600,000 ms ago
        // with a stored 300,000, the total shown is 900,000.
        if (target.isOnline()) {
            totalPlaytime += System.currentTimeMillis() - data.getLong(uuid + ".lastJoin");
        }

        sender.sendMessage("§aPlaytime of §e" + target.getName() + "§a: " + formatMillis(totalPlaytime));
    }

    private void handleTPS(CommandSender sender) {
        double tps = getTPS();
        sender.sendMessage("§aCurrent TPS: §e" + String.format("%.2f", tps));
    }

    private void handleUptime(CommandSender sender) {
        long uptime = System.currentTimeMillis() - serverStart;
        sender.sendMessage("§aServer uptime: §e" + formatMillis(uptime));
    }

    private void handleTopPlaytime(CommandSender sender) {
        Map<UUID, Long> playtimeMap = new HashMap<>();
        // Top-level keys are player UUIDs; playtime is stored in a nested section
        for (String key : data.getKeys(false)) {
            if (data.contains(key + ".totalPlaytime")) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(key);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                playtimeMap.put(uuid, data.getLong(key + ".totalPlaytime"));
            }
        }
        // Sorts descending by stored total and keeps at most 10. Open sessions of online players
        // are not counted here.
        List<Map.Entry<UUID, Long>> sorted = playtimeMap.entrySet()
                .stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(10)
                .collect(Collectors.toList());

        sender.sendMessage("§aTop Playtime:");
        int rank = 1;
        for (Map.Entry<UUID, Long> entry : sorted) {
            OfflinePlayer p = Bukkit.getOfflinePlayer(entry.getKey());
            sender.sendMessage("§e" + rank + ". " + p.getName() + " §a- " + formatMillis(entry.getValue()));
            rank++;
        }
    }

    private void handleOnlineCount(CommandSender sender) {
        sender.sendMessage("§aOnline players: §e" + Bukkit.getOnlinePlayers().size() + "§a/" + Bukkit.getMaxPlayers());
    }

    private void handleResetStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("copisanalytics.admin")) {
            sender.sendMessage("§cYou do not have permission to reset stats.");
            return;
        }
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /resetstats <player>");
            return;
        }

        // Resets whatever UUID the name lookup returns. Only totalPlaytime and lastJoin are
        // changed.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        UUID uuid = target.getUniqueId();
        data.set(uuid + ".totalPlaytime", 0L);
        // An online player's session starts again now; for an offline player null removes the key.
        data.set(uuid + ".lastJoin", target.isOnline() ? System.currentTimeMillis() : null);
        saveData();
        sender.sendMessage("§aStats for §e" + target.getName() + " §ahave been reset.");
    }

    /**
     * For example, 90,061,000 ms becomes 90,061 s, 1,501 m, 25 h and 1 d. The remainders then give
     * "1d 1h 1m 1s".
     */
    private String formatMillis(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        hours %= 24;
        minutes %= 60;
        seconds %= 60;
        return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
    }
}
