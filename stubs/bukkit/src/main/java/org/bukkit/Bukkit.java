// Stand-in for the Bukkit API, over the stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Collection<? extends Player> getOnlinePlayers() { return server.online.values(); }
    /**
     * Always 20 here, unlike Bukkit, which returns the server's configured limit.
     */
    public static int getMaxPlayers() { return 20; }
    public static Server getScheduler() { return server; }

    public static Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.profile(Server.uuid(name), name); }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.profile(uuid, server.seen.getProperty(uuid.toString()));
    }
}
