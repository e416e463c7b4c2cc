// Stand-in for the Bukkit API; the stand-in Server creates it from plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;

    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    /**
     * Named after the data folder here, while Bukkit gives each plugin its own PluginLogger.
     */
    public Logger getLogger() { return Logger.getLogger(dataFolder.getName()); }
    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
