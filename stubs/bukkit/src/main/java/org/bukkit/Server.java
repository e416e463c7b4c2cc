// Stand-in for the Bukkit API's Server and for a Minecraft server, which no registry serves here:
// it loads plug-ins from plugin.yml, passes on commands and events, ticks and reads the console.
// It is its own plugin manager and scheduler.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<UUID, Player> online = new LinkedHashMap<>();
    /** The name of each player who ever joined, by UUID. */
    final Properties seen = new Properties();
    private final File seenFile;
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    /** Each task's next tick and period. */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long ticks;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
    };

    public Server(File folder) throws IOException {
        this.folder = folder;
        seenFile = new File(folder, "players.properties");
        if (seenFile.exists()) try (Reader in = new FileReader(seenFile)) { seen.load(in); }
        Bukkit.server = this;
    }

    public void load(ClassLoader loader) throws Exception {
        Map<String, Map<String, ?>> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass("" + description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        for (String command : description.get("commands").keySet()) commands.put(command, plugin);
        plugins.add(plugin);
        plugin.onEnable();
    }

    /**
     * Returns the server itself, whereas Bukkit returns a separate PluginManager.
     */
    public Server getPluginManager() { return this; }

    /**
     * The plugin argument is ignored, and handlers run in registration order with no priorities,
     * unlike Bukkit.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    private void callEvent(Object event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
        }
    }

    /** Runs the task after delay ticks, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Nothing is returned and the plugin is ignored, unlike Bukkit, whose scheduler returns a
        // cancellable BukkitTask.
        tasks.put(task, new long[] {ticks + delay, period});
    }

    public synchronized void tick() {
        tasks.forEach((task, next) -> {
            if (next[0] > ticks) return;
            task.run();
            next[0] += next[1];
        });
        ticks++;
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    OfflinePlayer profile(UUID uuid, String name) {
        return online.containsKey(uuid) ? online.get(uuid) : new Profile(uuid, name);
    }

    public synchronized void console(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                Player player = new Profile(uuid(words[1]), words[1]);
                online.put(player.getUniqueId(), player);
                seen.setProperty(player.getUniqueId().toString(), words[1]);
                try (Writer out = new FileWriter(seenFile)) { seen.store(out, null); }
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(words[1]);
                callEvent(new PlayerQuitEvent(player));
                online.remove(player.getUniqueId());
            }
            case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            default -> dispatch(console, words);
        }
    }

    /** Prints with the colour codes removed. */
    static void print(String message) {
        System.out.println(message.replaceAll("\u00a7.", ""));
    }

    private Player player(String name) {
        return Objects.requireNonNull(Bukkit.getPlayer(name), name + " is not online");
    }

    private void dispatch(CommandSender sender, String[] words) {
        String name = words[0].replaceFirst("^/", "").toLowerCase();
        if (!commands.containsKey(name)) sender.sendMessage("Unknown command");
        else commands.get(name).onCommand(sender, new Command(name), name, Arrays.copyOfRange(words, 1, words.length));
    }

    public synchronized void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (File jar : Objects.requireNonNullElse(new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")), new File[0])) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() { server.tick(); }
        }, 0, Long.getLong("tickMillis", 50));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String line = in.nextLine();
            if (line.trim().equals("stop")) break;
            try { server.console(line); } catch (Exception e) { System.out.println(e.getMessage()); }
        }
        timer.cancel();
        server.stop();
    }

    /** A player, online or not; the components name the getters. */
    record Profile(UUID getUniqueId, String getName) implements Player {
        /**
         * True as soon as join records the name, even during that first join event, whereas Bukkit
         * reports false during a player's first join.
         */
        public boolean hasPlayedBefore() { return Bukkit.server.seen.containsKey(getUniqueId.toString()); }
        public boolean isOnline() { return Bukkit.server.online.containsKey(getUniqueId); }
        public void sendMessage(String message) { print("[" + getName + "] " + message); }
        /**
         * No player holds any permission here, unlike Bukkit, where operator status and granted
         * permissions decide.
         */
        public boolean hasPermission(String permission) { return false; }
    }
}
