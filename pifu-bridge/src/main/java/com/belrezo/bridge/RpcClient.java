/*
 * Talks to the proxy's RPC server: one CommandRequest JSON line out, carrying a fresh request id
 * and the shared secret, then one CommandResponse line back. One connection is reused and opened
 * again on the next request after any failure. Calls are serialized, and each waits at most
 * timeoutMs for the connection and for the reply; no reply in time gives null.
 */
package com.belrezo.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Blocking line-JSON client for the proxy's RPC listener. */
public final class RpcClient {

    private final String host;
    private final int port;
    private final String secret;
    private final int timeoutMs;

    private Socket socket;
    private BufferedReader in;
    private Writer out;

    public RpcClient(String host, int port, String secret, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.secret = secret;
        this.timeoutMs = timeoutMs;
    }

    public CommandResponse request(String type, String from, double amount) {
        return request(type, from, amount, null);
    }

    public CommandResponse request(String type, String from, double amount, String reason) {
        CommandRequest req = new CommandRequest(null, type, from, null, amount);
        req.reason = reason;
        return send(req);
    }

    /** Creates the player's record on the proxy, or updates its name. */
    public CommandResponse ensure(String uuid, String name) {
        return send(new CommandRequest(null, "ensure", uuid, name, 0.0));
    }

    private synchronized CommandResponse send(CommandRequest req) {
        req.requestId = "rpc-" + UUID.randomUUID();
        req.secret = secret;
        try {
            if (socket == null) {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                s.setSoTimeout(timeoutMs);
                s.setTcpNoDelay(true);
                socket = s;
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            }
            out.write(req.toJson());
            out.write('\n');
            out.flush();
            String line = in.readLine();
            if (line == null) throw new IOException("connection closed");
            return CommandResponse.fromJson(line);
        } catch (Exception e) {
            close();
            return null;
        }
    }

    /** Closes the connection; a later request opens a new one. */
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
    }
}
