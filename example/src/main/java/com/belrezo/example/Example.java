/*
 * Runs both plug-in jars together on the stand-in hosts, in the working directory, and drives them
 * with commands typed one a line (see README): the proxy plug-in with the backend servers named as
 * arguments (default lobby), and a Paper stand-in for the first of them with the bridge, Vault and
 * PlaceholderAPI, plugin messages carried both ways. Players get offline-mode UUIDs from their
 * names. Lines sent to players print as "[name] text", log lines as they come.
 */
package com.belrezo.example;

import com.belrezo.stub.paper.PlaceholderAPIPlugin;
import com.belrezo.stub.paper.StubServer;
import com.belrezo.stub.paper.VaultPlugin;
import com.belrezo.stub.velocity.StubProxy;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Keeps no state but the time of the last printed line, which print() sets and settle() polls to
 * tell when asynchronous replies have stopped arriving.
 */
public final class Example {
    /**
     * Volatile because replies can be printed from threads other than main, while settle() reads
     * it on the main thread.
     */
    private static volatile long lastOutput;

    /**
     * Sets up logging and paths, writes the metrics opt-out, wires both hosts, loads and enables
     * the plug-ins, reads commands until "stop" or end of input, then shuts both hosts down.
     */
    public static void main(String[] args) throws Exception {
        // These properties must be set before the first SLF4J simple logger is created, because
        // that is when it reads them; logFile System.out puts log lines on the same stream as
        // player lines.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        // Three parents up from where Example's classes were loaded: for
        // <repo>/example/target/classes this gives target, then example, then <repo>.
        Path repo = Path.of(Example.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().getParent();
        // The system properties pifu.proxy.jar and pifu.bridge.jar override the default jar paths
        // under the repository.
        Path proxyJar = Path.of(System.getProperty("pifu.proxy.jar", repo.resolve("pifu-proxy/target/pifu-proxy-1.0.0.jar").toString()));
        Path bridgeJar = Path.of(System.getProperty("pifu.bridge.jar", repo.resolve("pifu-bridge/target/pifu-bridge-1.0.0.jar").toString()));
        List<String> servers = args.length == 0 ? List.of("lobby") : List.of(args);
        // Runs before any plug-in loads, so bStats already finds its config files when it starts.
        optOutOfMetricsUploads();

        // Both hosts print through print(), so every line they emit also updates lastOutput.
        StubProxy proxy = new StubProxy(Example::print);
        StubServer server = new StubServer(new File("plugins"), Example::print);
        // Only the first server is wired to the Paper server; the extra servers get a receiver
        // that drops every message.
        proxy.registerServer(servers.get(0), server::receive);
        servers.stream().skip(1).forEach(name -> proxy.registerServer(name, (player, channel, data) -> { }));
        // Carries messages from the server back to the proxy, completing the link both ways.
        server.linkProxy(proxy::receive);

        proxy.loadPlugin(proxyJar, Path.of("plugins", "pifu"));
        // Fired after loadPlugin so the loaded proxy plug-in's initialize handler is registered to
        // receive it.
        proxy.fire(new ProxyInitializeEvent());
        // Vault and PlaceholderAPI are loaded before the bridge jar so they are present when
        // enablePlugins() runs and the bridge looks for its hooks.
        server.loadPlugin(VaultPlugin.description(), Example.class.getClassLoader());
        server.loadPlugin(PlaceholderAPIPlugin.description(), Example.class.getClassLoader());
        server.loadPlugin(bridgeJar);
        server.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Ends on end of input or a line that is "stop" after trimming.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            run(line.trim(), proxy, server, servers.get(0));
            // Waits for replies after each line so their output appears before the next command
            // runs.
            settle();
        }
        // The server's plug-ins are disabled before the proxy shuts down and its scheduled tasks
        // stop; System.exit then ends any threads still running.
        server.disablePlugins();
        proxy.fire(new ProxyShutdownEvent());
        proxy.shutdownTasks();
        System.exit(0);
    }

    private static void run(String line, StubProxy proxy, StubServer server, String serverName) {
        // Splits on each single space, so consecutive spaces produce empty words.
        String[] words = line.split(" ");
        if (line.isEmpty() || line.startsWith("#")) return;
        if (words[0].equals("join") && words.length >= 2) {
            // With no locale given the player uses zh_CN; the proxy gets a Locale from the tag
            // with '_' turned into '-' (en_US becomes en-US), the server gets the lowercase form
            // en_us.
            String locale = words.length > 2 ? words[2] : "zh_CN";
            proxy.join(words[1], uuid(words[1]), Locale.forLanguageTag(locale.replace('_', '-')), serverName);
            server.join(words[1], uuid(words[1]), locale.toLowerCase(Locale.ROOT));
        } else if (words[0].equals("leave") && words.length == 2) {
            proxy.leave(uuid(words[1]));
            server.leave(uuid(words[1]));
        } else if (words[0].equals("op") && words.length == 2) {
            proxy.op(uuid(words[1]));
            server.op(uuid(words[1]));
        } else if (words[0].equals("papi") && words.length >= 3) {
            // split(" ", 3) keeps the rest of the line with its spaces: "papi Steve %pifu_balance%
            // left" renders "%pifu_balance% left" for Steve.
            print("[papi] " + PlaceholderAPIPlugin.setPlaceholders(server.getPlayerExact(words[1]), line.split(" ", 3)[2]));
        } else if (line.startsWith("proxy: /")) {
            // The substring keeps the leading slash, so "proxy: /pifu:eco top" dispatches
            // "/pifu:eco top" as the proxy console.
            proxy.dispatch(proxy.console(), line.substring("proxy: ".length()));
        } else if (line.startsWith("console: /")) {
            server.dispatch(server.console(), line.substring("console: ".length()));
        } else if (words[0].endsWith(":") && words.length >= 2 && words[1].startsWith("/")) {
            // For "Steve: /balance" the name is "Steve" and the command is everything after
            // "Steve: ", which is "/balance".
            String name = words[0].substring(0, words[0].length() - 1);
            Player player = server.getPlayerExact(name);
            if (player == null) print("[example] " + name + " is not online");
            else server.dispatch(player, line.substring(words[0].length() + 1));
        } else {
            // Every unrecognised line or wrong word count ends up here.
            print("[example] join <name> [locale] | leave <name> | op <name> | <name>: /<command> | console: /<command> | proxy: /<command> | papi <name> <text> | stop");
        }
    }

    /** Offline-mode UUID, so that two runs agree. */
    private static UUID uuid(String name) {
        // nameUUIDFromBytes makes a type 3, MD5-based UUID, so the same name gives the same UUID
        // on every run; the name is case-sensitive.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void print(String text) {
        lastOutput = System.currentTimeMillis();
        System.out.println(text);
    }

    /** Replies come back asynchronously: wait until the output has been quiet for a moment. */
    private static void settle() throws InterruptedException {
        // lastOutput is reset to the start time, so there is always at least 300 ms of waiting.
        // The wait ends once 300 ms pass without a print, or after 3000 ms in total. A reply
        // printed at 200 ms ends it at about 500 ms.
        long start = System.currentTimeMillis();
        lastOutput = start;
        while (System.currentTimeMillis() - lastOutput < 300 && System.currentTimeMillis() - start < 3000) Thread.sleep(50);
    }

    /** This machine's operator choice: bStats may start but sends nothing from here. */
    private static void optOutOfMetricsUploads() throws Exception {
        // createDirectories succeeds when the folder already exists.
        Path dir = Files.createDirectories(Path.of("plugins", "bStats"));
        // One random id is written into both files.
        String id = UUID.randomUUID().toString();
        // Each file is written only if it is absent, so a config already on disk is kept as it is.
        if (Files.notExists(dir.resolve("config.yml"))) {
            Files.writeString(dir.resolve("config.yml"), "enabled: false\nserverUuid: " + id + "\nlogFailedRequests: false\n");
        }
        if (Files.notExists(dir.resolve("config.txt"))) {
            Files.writeString(dir.resolve("config.txt"), "enabled=false\nserver-uuid=" + id + "\nlog-errors=false\n"
                    + "log-sent-data=false\nlog-response-status-text=false\n");
        }
    }
}
