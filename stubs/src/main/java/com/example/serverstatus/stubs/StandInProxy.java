/*
 * Stand-in for the BungeeCord proxy, which no registry serves, and for the Maintenance plug-in. It
 * loads the jars in its plugins folder with the API's own PluginManager; anything listening at a
 * backend server's address plays that running server.
 */
package com.example.serverstatus.stubs;

import static org.mockito.Mockito.mock;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import eu.kennytv.maintenance.api.MaintenanceProvider;
import eu.kennytv.maintenance.api.proxy.MaintenanceProxy;
import eu.kennytv.maintenance.api.proxy.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy {

    private final File folder;
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private PluginManager plugins;

    /** Maintenance is registered only when a server is named for it, as where it is installed. */
    public StandInProxy(File folder, Map<String, InetSocketAddress> addresses,
            List<String> maintenance) {
        this.folder = folder;
        addresses.forEach((name, address) -> servers.put(name, mock(ServerInfo.class, call -> {
            // Any call on these servers pings. A plain TCP connect counts as online with an empty
            // ServerPing, whereas BungeeCord's ServerInfo.ping performs a Minecraft status
            // request.
            ping(address, call.getArgument(0));
            return null;
        })));
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        TaskScheduler scheduler = mock(TaskScheduler.class, call -> {
            // Every scheduler call schedules its arguments at a fixed rate and returns null,
            // whereas BungeeCord's TaskScheduler.schedule returns a ScheduledTask.
            executor.scheduleAtFixedRate(call.getArgument(1), call.<Long>getArgument(2),
                    call.<Long>getArgument(3), call.getArgument(4));
            return null;
        });
        ProxyServer proxy = mock(ProxyServer.class, call -> switch (call.getMethod().getName()) {
            case "getLogger" -> Logger.getGlobal();
            case "getPluginManager" -> plugins;
            case "getPluginsFolder" -> folder;
            case "getScheduler" -> scheduler;
            case "getServerInfo" -> servers.get(call.<String>getArgument(0));
            // Any other proxy method gives null here, such as getServers, which BungeeCord answers
            // with a real map.
            default -> null;
        });
        ProxyServer.setInstance(proxy);
        plugins = new PluginManager(proxy);
        if (!maintenance.isEmpty()) {
            MaintenanceProvider.setMaintenance(mock(MaintenanceProxy.class, call -> {
                if (call.getMethod().getName().equals("isMaintenance")) {
                    return maintenance.contains(call.<Server>getArgument(0).getName());
                }
                String name = call.getArgument(0);
                return servers.containsKey(name) ? (Server) () -> name : null;
            }));
        }
    }

    /** A server is online when a TCP connection to it opens within a second. */
    private static void ping(InetSocketAddress address, Callback<ServerPing> callback) {
        try (Socket socket = new Socket()) {
            socket.connect(address, 1000);
            callback.done(new ServerPing(), null);
        } catch (IOException e) {
            callback.done(null, e);
        }
    }

    public void start() {
        plugins.detectPlugins(folder);
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    public void login() {
        // The event carries no player, unlike a login on a real proxy.
        plugins.callEvent(new PostLoginEvent(null, null, (event, error) -> { }));
    }

    /** Returns the answer to the subchannel sent from the named server as one line, or null. */
    public String ask(String server, String subchannel) {
        if (!servers.containsKey(server)) return null;
        byte[][] answer = new byte[1][];
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(subchannel);
        Connection sender = mock(net.md_5.bungee.api.connection.Server.class, call -> {
            if (call.getMethod().getName().equals("sendData")) answer[0] = call.getArgument(1);
            return null;
        });
        plugins.callEvent(new PluginMessageEvent(sender, null, "BungeeCord", out.toByteArray()));
        if (answer[0] == null) return null;

        ByteArrayDataInput in = ByteStreams.newDataInput(answer[0]);
        StringBuilder line = new StringBuilder(in.readUTF());
        for (int i = in.readInt(); i > 0; i--) {
            line.append(' ').append(in.readUTF()).append('=').append(in.readUTF());
        }
        return line.toString();
    }

    /** Arguments: name=host:port a server, maintenance=a,b; lines: login, or the asking server. */
    public static void main(String[] args) throws IOException {
        Map<String, InetSocketAddress> addresses = new HashMap<>();
        List<String> maintenance = List.of();
        for (String arg : args) {
            String[] pair = arg.split("[=:]");
            if (pair[0].equals("maintenance")) {
                maintenance = List.of(pair[1].split(","));
            } else {
                addresses.put(pair[0], new InetSocketAddress(pair[1], Integer.parseInt(pair[2])));
            }
        }
        StandInProxy proxy = new StandInProxy(new File("plugins"), addresses, maintenance);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("login")) {
                proxy.login();
            } else {
                System.out.println(proxy.ask(line, "srvstatus"));
            }
        }
        System.exit(0);
    }
}
