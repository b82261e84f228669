/*
 * Stand-in for a Velocity proxy (host side): loads a plugin from its jar and velocity-plugin.json,
 * injects its constructor, fires @Subscribe events to registered listeners, runs registered
 * commands, and carries plugin messages between the backends and the plugins on registered
 * channels, and a client's on to its backend unless a plugin handled it. Players and the console
 * print what they are sent through one output.
 */
package com.belrezo.stub.velocity;

import com.belrezo.stub.Link;
import com.belrezo.stub.PluginLoader;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class StubProxy implements ProxyServer, EventManager, CommandManager, ChannelRegistrar,
        PluginManager, Scheduler, ProxyConfig {

    private final Consumer<String> out;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Container> plugins = new ConcurrentHashMap<>();
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<UUID, ProxyPlayer> players = new ConcurrentHashMap<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "proxy-task");
        t.setDaemon(true);
        return t;
    });
    private final CommandSource console;

    public StubProxy(Consumer<String> out) {
        this.out = out;
        this.console = new Source("proxy", true);
    }

    /** Loads the plugin in a jar or classes folder as its velocity-plugin.json describes it. */
    public Object loadPlugin(Path jarOrDir, Path dataDirectory) throws Exception {
        PluginLoader loader = new PluginLoader(jarOrDir, getClass().getClassLoader());
        Map<String, Object> json;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IllegalArgumentException("No velocity-plugin.json in " + jarOrDir);
            json = new Yaml().load(in);
        }
        String id = String.valueOf(json.get("id"));
        // Takes the first public constructor and fills parameters by type with this proxy, an
        // SLF4J logger named after the plugin id, or the data directory, and null for any other
        // type; Velocity builds plugins through Guice injection on the @Inject constructor.
        Constructor<?> ctor = loader.loadClass(String.valueOf(json.get("main"))).getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(type ->
                type == ProxyServer.class ? this
                        : type == org.slf4j.Logger.class ? LoggerFactory.getLogger(id)
                        : type == Path.class ? dataDirectory : null).toArray();
        Object instance = ctor.newInstance(args);
        plugins.put(id, new Container(String.valueOf(json.getOrDefault("version", "")), instance));
        register(instance, instance);
        return instance;
    }

    /** Calls every registered listener's @Subscribe method that takes this event, in order. */
    public void fire(Object event) {
        // Listeners run on the calling thread in registration order, without regard to the order
        // set on @Subscribe, whereas Velocity fires events asynchronously and sorts handlers by
        // that order.
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (Exception e) {
                        out.accept("[proxy] listener " + m + " failed: " + e.getCause());
                    }
                }
            }
        }
    }

    public RegisteredServer registerServer(String name, Link backend) {
        Backend server = new Backend(new ServerInfo(name,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 30000 + servers.size())), backend);
        servers.put(name, server);
        return server;
    }

    /** A player connects through the proxy to the named backend. */
    public Player join(String name, UUID uuid, Locale locale, String serverName) {
        // Joining fires no login or server connection events here, unlike Velocity.
        ProxyPlayer player = new ProxyPlayer(name, uuid, locale);
        player.connection = new Connection(player, servers.get(serverName));
        players.put(uuid, player);
        return player;
    }

    /**
     * Leaving fires no disconnect event here, unlike Velocity.
     */
    public void leave(UUID uuid) { players.remove(uuid); }

    /** The player gets every permission. */
    public void op(UUID uuid) { players.get(uuid).op = true; }

    /** A backend sent a plugin message through this player's connection. */
    public void receive(UUID player, String channel, byte[] data) {
        ProxyPlayer p = players.get(player);
        // A message on a channel no plugin registered is dropped, and an allowed one is not passed
        // on to the client, while Velocity forwards both to the client.
        if (p != null && channels.contains(channel)) {
            fire(new PluginMessageEvent(p.connection, p, MinecraftChannelIdentifier.from(channel), data));
        }
    }

    /** The player's client sent a plugin message: it goes on to the backend unless a listener handled it. */
    public void clientSend(UUID player, String channel, byte[] data) {
        ProxyPlayer p = players.get(player);
        PluginMessageEvent event = new PluginMessageEvent(p, p.connection, MinecraftChannelIdentifier.from(channel), data);
        if (channels.contains(channel)) fire(event);
        if (event.getResult().isAllowed()) p.connection.server.link.deliver(player, channel, data);
    }

    public CommandSource console() { return console; }

    /** Runs a typed command line such as "/pifu:eco top 5"; false when no command has that alias. */
    public boolean dispatch(CommandSource source, String line) {
        Invocation inv = invocation(source, line);
        SimpleCommand command = commands.get(inv.alias());
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
            return false;
        }
        // The command's hasPermission is not consulted before execute, unlike Velocity, which
        // checks it first and refuses the command when it answers false.
        command.execute(inv);
        return true;
    }

    /** Suggestions for a partly typed command line. */
    public List<String> suggest(CommandSource source, String line) {
        Invocation inv = invocation(source, line);
        SimpleCommand command = commands.get(inv.alias());
        return command == null ? List.of() : command.suggest(inv);
    }

    private static Invocation invocation(CommandSource source, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        return new Invocation(source, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The plain text of a component and its children. */
    public static String plain(Component component) {
        StringBuilder sb = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> sb.append(plain(child)));
        return sb.toString();
    }

    public void shutdownTasks() { tasks.shutdownNow(); }

    // ---- ProxyServer ----
    @Override public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.name.equalsIgnoreCase(username)).map(p -> (Player) p).findFirst();
    }
    @Override public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(players.get(uuid)); }
    @Override public int getPlayerCount() { return players.size(); }
    @Override public Collection<RegisteredServer> getAllServers() { return new ArrayList<>(servers.values()); }
    @Override public ChannelRegistrar getChannelRegistrar() { return this; }
    @Override public EventManager getEventManager() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Scheduler getScheduler() { return this; }
    @Override public ProxyConfig getConfiguration() { return this; }
    @Override public ProxyVersion getVersion() { return new ProxyVersion("Velocity", "stand-in", "3.3.0"); }
    @Override public boolean isOnlineMode() { return false; }

    // ---- EventManager, ChannelRegistrar, CommandManager ----
    @Override public void register(Object plugin, Object listener) { listeners.add(listener); }
    @Override public void register(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier id : identifiers) channels.add(id.getId());
    }
    @Override public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override public CommandMeta.Builder aliases(String... more) { aliases.addAll(List.of(more)); return this; }
            @Override public CommandMeta build() { return () -> aliases; }
        };
    }
    @Override public void register(CommandMeta meta, Command command) {
        // The cast fails with a ClassCastException for a command that is not a SimpleCommand, such
        // as a BrigadierCommand or RawCommand, which Velocity accepts.
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
    }

    // ---- PluginManager, Scheduler ----
    @Override public Optional<PluginContainer> getPlugin(String id) { return Optional.ofNullable(plugins.get(id)); }
    @Override public Optional<PluginContainer> fromInstance(Object instance) {
        if (instance instanceof PluginContainer c) return Optional.of(c);
        return plugins.values().stream().filter(c -> c.instance == instance).map(c -> (PluginContainer) c).findFirst();
    }
    @Override public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return () -> {
            Future<?> f = tasks.submit(runnable);
            return () -> f.cancel(true);
        };
    }

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {}

    private record Container(String version, Object instance)
            implements PluginContainer, PluginDescription {
        @Override public PluginDescription getDescription() { return this; }
        @Override public Optional<String> getVersion() { return Optional.of(version); }
    }

    /** The console (every permission) or a player: prints what it is sent as "[name] text". */
    private class Source implements CommandSource {
        final String name;
        volatile boolean op;

        Source(String name, boolean op) { this.name = name; this.op = op; }

        @Override public boolean hasPermission(String permission) { return op; }
        @Override public void sendMessage(Component message) { out.accept("[" + name + "] " + plain(message)); }
    }

    private final class ProxyPlayer extends Source implements Player {
        final UUID uuid;
        final Locale locale;
        Connection connection;

        ProxyPlayer(String name, UUID uuid, Locale locale) {
            super(name, false);
            this.uuid = uuid;
            this.locale = locale;
        }

        @Override public String getUsername() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public PlayerSettings getPlayerSettings() { return () -> locale; }
        @Override public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(connection); }
        /** To the client: nothing here listens. */
        @Override public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) { return true; }
    }

    private record Connection(ProxyPlayer player, Backend server) implements ServerConnection {
        @Override public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            server.link.deliver(player.uuid, identifier.getId(), data);
            return true;
        }
    }

    /** A backend server; like the real one it can only send through a player connected to it. */
    private final class Backend implements RegisteredServer {
        final ServerInfo info;
        final Link link;

        Backend(ServerInfo info, Link link) { this.info = info; this.link = link; }

        @Override public ServerInfo getServerInfo() { return info; }
        @Override public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            Optional<ProxyPlayer> via = players.values().stream()
                    .filter(p -> p.connection != null && p.connection.server == this).findFirst();
            via.ifPresent(p -> link.deliver(p.uuid, identifier.getId(), data));
            return via.isPresent();
        }
    }
}
