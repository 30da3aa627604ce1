// Stand-in for sing-box's libbox (Go mobile library): runs one config. It opens the tunnel through
// the platform from the `tun` inbound, follows the default interface, and serves the `mixed`
// inbound as a local HTTP proxy (CONNECT and absolute-URI requests) that relays directly, standing
// in for the remote server. It reads no packets from the tunnel.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the HTTP side of the mixed inbound is served, and `tun` and `mixed` are the only inbound
 * types acted on. Every other inbound is skipped, and no outbound is set up. sing-box starts every
 * inbound and outbound that the config lists, and its mixed inbound also accepts SOCKS4 and SOCKS5
 * on the same port.
 */
public final class CommandServer implements InterfaceUpdateListener {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket proxy;
    private boolean monitoring;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** The real server opens a control socket for a UI; nothing here uses one. */
    public void start() {
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        // The `options` argument is never read here, so any override settings passed in have no
        // effect on this stub.
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (type.equals("tun")) {
                platform.openTun(new TunOptions(inbound));
                platform.startDefaultInterfaceMonitor(this);
                monitoring = true;
            } else if (type.equals("mixed")) {
                ServerSocket server = new ServerSocket(inbound.getInt("listen_port"), 50,
                        InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
                proxy = server;
                daemon(() -> accept(server));
            }
        }
    }

    public synchronized void closeService() throws Exception {
        if (proxy != null) proxy.close();
        proxy = null;
        for (Socket socket : sockets) socket.close();
        sockets.clear();
        if (monitoring) platform.closeDefaultInterfaceMonitor(this);
        monitoring = false;
    }

    public void close() throws Exception {
        closeService();
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        handler.writeDebugMessage("default interface: " + name + " (" + index + ")");
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                daemon(() -> relay(client));
            }
        } catch (IOException closed) {
            // The service was closed.
        }
    }

    /** Reads one request head, connects to its target and pipes both ways until either side ends. */
    private void relay(Socket client) {
        Socket remote = null;
        try {
            InputStream in = client.getInputStream();
            String[] request = line(in).split(" ");
            StringBuilder head = new StringBuilder();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                head.append(header).append("\r\n");
            }
            boolean tunnel = request[0].equals("CONNECT");
            URI target = URI.create(tunnel ? "//" + request[1] : request[1]);
            remote = new Socket(target.getHost(), target.getPort() < 0 ? 80 : target.getPort());
            sockets.add(remote);
            if (tunnel) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String path = request[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
                head.insert(0, request[0] + " " + (path.isEmpty() ? "/" : path) + " " + request[2] + "\r\n");
                remote.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            Socket upstream = remote;
            Thread up = daemon(() -> pipe(client, upstream));
            pipe(upstream, client);
            up.join();
        } catch (Exception e) {
            handler.writeDebugMessage("proxy connection failed: " + e);
        }
        close(client);
        close(remote);
    }

    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
        }
    }

    private void close(Socket socket) {
        if (socket == null) return;
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection ended in the request head");
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "libbox");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
