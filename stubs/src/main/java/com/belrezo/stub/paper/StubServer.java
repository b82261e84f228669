/*
 * Stand-in for a Paper server (host side): loads plugins from their plugin.yml (data folder,
 * config, declared commands), enables and disables them, runs commands with permission checks,
 * fires joins to listeners, keeps registered services, and carries plugin messages: out through
 * every online player, as the real server does, and in to the listeners of the channel. Players
 * and the console print what they are sent, and plugin loggers their lines, through one output.
 */
package com.belrezo.stub.paper;

import com.belrezo.stub.Link;
import com.belrezo.stub.PluginLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubServer implements Server, PluginManager, Messenger, ServicesManager, BukkitScheduler, CommandMap {

    private final File pluginsDir;
    private final Consumer<String> out;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Command> known = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console;
    private volatile Link proxy = (player, channel, data) -> { };

    public StubServer(File pluginsDir, Consumer<String> out) {
        this.pluginsDir = pluginsDir;
        this.out = out;
        this.console = new Sender("console", true);
        Bukkit.setServer(this);
    }

    /** Where messages sent through a player's connection go. */
    public void linkProxy(Link proxy) { this.proxy = proxy; }

    /** Loads the plugin in a jar or classes folder as its plugin.yml describes it. */
    public JavaPlugin loadPlugin(Path jarOrDir) throws Exception {
        PluginLoader loader = new PluginLoader(jarOrDir, getClass().getClassLoader());
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrDir);
            return loadPlugin(new PluginDescriptionFile(in), loader);
        }
    }

    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws Exception {
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsDir, description.getName()));
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (isLoggable(r)) out.accept("[" + description.getName() + "] " + r.getLevel() + ": " + r.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (settings.get("permission") != null) command.setPermission(String.valueOf(settings.get("permission")));
            register(description.getName().toLowerCase(Locale.ROOT), command);
            Object aliases = settings.get("aliases");
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                known.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        plugins.add(plugin);
        return plugin;
    }

    /** Enables every loaded plugin in load order; one that fails stays disabled. */
    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                out.accept("[server] Error enabling " + plugin.getName() + ": " + t);
            }
        }
    }

    /** Disables every plugin in reverse load order. */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
    }

    public Player join(String name, UUID uuid, String locale) {
        // A player seen before keeps the object, name and locale of its first join.
        ServerPlayer player = players.computeIfAbsent(uuid, id -> new ServerPlayer(name, id, locale));
        player.online = true;
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        // Handlers run in the order listeners were registered, without regard to the priority set
        // on @EventHandler, unlike Bukkit, which orders handlers by priority.
        for (Map.Entry<Listener, Plugin> entry : listeners) {
            for (Method m : entry.getKey().getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(entry.getKey(), event);
                    } catch (Exception e) {
                        out.accept("[server] Could not pass PlayerJoinEvent to " + entry.getValue().getName() + ": " + e.getCause());
                    }
                }
            }
        }
        return player;
    }

    /** The player gets every permission. */
    public void op(UUID uuid) { players.get(uuid).op = true; }

    public void leave(UUID uuid) {
        ServerPlayer player = players.get(uuid);
        if (player != null) player.online = false;
    }

    /** A plugin message for this player came in from the proxy. */
    public void receive(UUID player, String channel, byte[] data) {
        ServerPlayer p = players.get(player);
        for (PluginMessageListenerRegistration r : incoming) {
            if (r.getChannel().equals(channel)) r.getListener().onPluginMessageReceived(channel, p, data);
        }
    }

    public CommandSender console() { return console; }

    /** Runs a typed command line such as "/pay Alex 5" as the given sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        Command command = known.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- Server ----
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }
    @Override public Player getPlayer(UUID id) {
        ServerPlayer p = players.get(id);
        return p != null && p.online ? p : null;
    }
    @Override public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public PluginCommand getPluginCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand c ? c : null;
    }
    @Override public CommandMap getCommandMap() { return this; }
    @Override public Messenger getMessenger() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    /** Like the real server: through every online player, on a channel the plugin registered. */
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        for (Player p : getOnlinePlayers()) p.sendPluginMessage(source, channel, message);
    }

    // ---- PluginManager ----
    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public void registerEvents(Listener listener, Plugin plugin) { listeners.add(Map.entry(listener, plugin)); }

    // ---- Messenger ----
    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + "/" + channel); }
    @Override public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(plugin.getName() + "/" + channel); }
    @Override public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(r);
        return r;
    }
    @Override public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel));
    }

    // ---- ServicesManager, BukkitScheduler, CommandMap ----
    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Keeps only one provider per service, the higher priority with ties going to the newer
        // one, unlike Bukkit, which keeps every registration and returns the one of highest
        // priority from getRegistration.
        services.merge(service, new RegisteredServiceProvider<>(service, provider, priority, plugin),
                (old, now) -> now.getPriority().compareTo(old.getPriority()) >= 0 ? now : old);
    }
    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
    /**
     * Runs the task at once on the calling thread and returns a task whose methods do nothing,
     * unlike Bukkit, which runs it on the main thread at the next tick.
     */
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) {
        task.run();
        return () -> { };
    }
    @Override public boolean register(String fallbackPrefix, Command command) {
        known.put(fallbackPrefix + ":" + command.getName(), command);
        return known.putIfAbsent(command.getName(), command) == null;
    }
    @Override public Map<String, Command> getKnownCommands() { return known; }

    /** The console (every permission) or a player: prints what it is sent as "[name] text". */
    private class Sender implements CommandSender {
        final String name;
        volatile boolean op;

        Sender(String name, boolean op) { this.name = name; this.op = op; }

        @Override public void sendMessage(String message) { out.accept("[" + name + "] " + message); }
        @Override public String getName() { return name; }
        /**
         * Permission here depends only on op, so a player who is not op has none; Bukkit also
         * grants permissions through attachments and the defaults declared in plugin.yml.
         */
        @Override public boolean hasPermission(String permission) { return op; }
    }

    private final class ServerPlayer extends Sender implements Player {
        final UUID uuid;
        final String locale;
        volatile boolean online;

        ServerPlayer(String name, UUID uuid, String locale) {
            super(name, false);
            this.uuid = uuid;
            this.locale = locale;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getLocale() { return locale; }
        @Override public boolean isOnline() { return online; }
        @Override public boolean hasPlayedBefore() { return true; }
        @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!outgoing.contains(source.getName() + "/" + channel)) {
                throw new IllegalArgumentException("Attempted to send a plugin message on unregistered channel " + channel);
            }
            proxy.deliver(uuid, channel, message);
        }
    }
}
