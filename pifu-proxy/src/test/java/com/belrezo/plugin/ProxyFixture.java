/*
 * Test fixture: the proxy plug-in as the stand-in proxy loads it, in plugins/pifu of the test
 * working directory, with backend server "lobby" recording what is sent to it, players Steve
 * (zh_CN) and Alex (en_US) on it, and every line the players, the console and the loggers print.
 */
package com.belrezo.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.belrezo.stub.velocity.StubProxy;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

final class ProxyFixture implements AutoCloseable {
    static final Path DIR = Path.of("plugins", "pifu");
    static final UUID STEVE = UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8));
    static final UUID ALEX = UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8));
    private static final StringBuffer LOG = new StringBuffer();

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { err.write(b); }
            @Override public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

    final List<String> out = new CopyOnWriteArrayList<>();
    /** "channel player json" for each message sent to the lobby backend. */
    final List<String> sent = new CopyOnWriteArrayList<>();
    final StubProxy proxy = new StubProxy(out::add);

    /** Starts the plug-in on a fresh plugins/pifu, with this config.yml (null: the bundled one). */
    static ProxyFixture start(String config) throws Exception {
        clean(Path.of("plugins"));
        clearLog();
        if (config != null) {
            Files.createDirectories(DIR);
            Files.writeString(DIR.resolve("config.yml"), config);
        }
        ProxyFixture f = new ProxyFixture();
        f.proxy.registerServer("lobby", (player, channel, data) ->
                f.sent.add(channel + " " + player + " " + new String(data, StandardCharsets.UTF_8)));
        f.proxy.loadPlugin(Path.of(PifuVelocityPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()), DIR);
        f.proxy.fire(new ProxyInitializeEvent());
        f.proxy.join("Steve", STEVE, Locale.SIMPLIFIED_CHINESE, "lobby");
        f.proxy.join("Alex", ALEX, Locale.US, "lobby");
        return f;
    }

    static void clean(Path dir) throws IOException {
        if (Files.notExists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static String log() { return LOG.toString(); }

    static void clearLog() { LOG.setLength(0); }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\nlog:\n" + log());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void awaitLog(String text) { await(text, () -> log().contains(text)); }

    void awaitOut(String line) { await(line + " in " + out, () -> out.contains(line)); }

    /** Sends a request from Steve's backend on pifu:req and returns the pifu:resp that answers it. */
    String request(String json) {
        String id = json.replaceAll(".*\"requestId\":\"([^\"]*)\".*", "$1");
        proxy.receive(STEVE, "pifu:req", json.getBytes(StandardCharsets.UTF_8));
        await("reply to " + id, () -> sent.stream().anyMatch(s -> s.startsWith("pifu:resp") && s.contains(id)));
        return sent.stream().filter(s -> s.startsWith("pifu:resp") && s.contains(id)).findFirst().orElseThrow();
    }

    /** One request line to the RPC listener on its default port, and the reply line. */
    static String rpc(String json) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 25566);
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            s.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
            return in.readLine();
        }
    }

    static String req(String id, String type, UUID from, String target, double amount) {
        return "{\"requestId\":\"" + id + "\",\"type\":\"" + type + "\",\"from\":\"" + from + "\","
                + (target == null ? "" : "\"target\":\"" + target + "\",") + "\"amount\":" + amount + "}";
    }

    @Override
    public void close() {
        proxy.fire(new ProxyShutdownEvent());
        proxy.shutdownTasks();
    }
}
