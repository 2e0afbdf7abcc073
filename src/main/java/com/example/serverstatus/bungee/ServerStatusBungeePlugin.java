/*
 * Tracks whether each configured backend server is online, offline or in maintenance, and sends
 * that list to backend servers that ask for it over the "BungeeCord" plugin message channel. On
 * enable it writes a default config if none exists, loads server names, the interval and
 * colour-translated status texts, and hooks into the Maintenance API when it is present. It then
 * pings every tracked server at once, again on a repeating schedule, and again after each player
 * login. Each ping callback stores a status text in a concurrent map keyed by server name, and
 * replies are built from that map.
 */
package com.example.serverstatus.bungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import eu.kennytv.maintenance.api.MaintenanceProvider;
import eu.kennytv.maintenance.api.proxy.MaintenanceProxy;
import eu.kennytv.maintenance.api.proxy.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class ServerStatusBungeePlugin extends Plugin implements Listener {

    private static final String CHANNEL = "BungeeCord";
    private static final String SUBCHANNEL = "srvstatus";

    private MaintenanceProxy maintenanceApi;
    private List<String> trackedServers;
    private String msgOnline;
    private String msgOffline;
    private String msgMaintenance;
    private int updateInterval;

    /**
     * Written by asynchronous ping callbacks and read by the plugin message handler, so it is a
     * concurrent map; it holds the translated status text, not a flag.
     */
    private final ConcurrentHashMap<String, String> statuses = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Must run before loadConfig. Otherwise, on a fresh install, loading a missing file throws
        // and the fallback tracks only "lobby".
        saveDefaultConfig();
        loadConfig();

        try {
            // If the provider returns null, requireNonNull throws. NoClassDefFoundError covers the
            // Maintenance plugin being absent. Either way maintenanceApi stays null, and
            // isMaintenance then always returns false.
            maintenanceApi =
                    (MaintenanceProxy) Objects.requireNonNull(MaintenanceProvider.get());
            getLogger().info("Hooked into Maintenance!");
        } catch (Exception | NoClassDefFoundError e) {
            getLogger().warning("Maintenance not found - maintenance status unavailable");
        }

        getProxy().getPluginManager().registerListener(this, this);

        // The first ping fills the map right away. Otherwise replies would show every server as
        // offline until the first scheduled run.
        pingAllServers();

        // updateInterval is both the initial delay and the period in seconds, so with the default
        // 5 the pings run at 5s, 10s, 15s and so on.
        getProxy().getScheduler().schedule(this, this::pingAllServers,
                updateInterval, updateInterval, TimeUnit.SECONDS);

        getLogger().info("ServerStatus enabled - tracking " + trackedServers.size() + " servers");
    }

    private void saveDefaultConfig() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                if (in != null) {
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                getLogger().severe("Failed to save default config.yml");
            }
        }
    }

    private void loadConfig() {
        try {
            File file = new File(getDataFolder(), "config.yml");
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            trackedServers = config.getStringList("servers");
            // Each key falls back to its own default when absent, so a partial file still loads.
            updateInterval = config.getInt("update-interval", 5);
            msgOnline = translate(config.getString("messages.online", "&aOnline"));
            msgOffline = translate(config.getString("messages.offline", "&cOffline"));
            msgMaintenance = translate(config.getString("messages.maintenance", "&6Maintenance"));
        } catch (IOException e) {
            e.printStackTrace();
            // Used only when the file cannot be read; the defaults match the per-key defaults
            // above.
            trackedServers = List.of("lobby");
            updateInterval = 5;
            msgOnline = translate("&aOnline");
            msgOffline = translate("&cOffline");
            msgMaintenance = translate("&6Maintenance");
        }
    }

    private void pingAllServers() {
        AtomicInteger pending = new AtomicInteger(trackedServers.size());
        for (String serverName : trackedServers) {
            pingServer(serverName, pending);
        }
    }

    private void pingServer(String serverName, AtomicInteger pending) {
        ServerInfo info = getProxy().getServerInfo(serverName);
        // A name the proxy does not know is marked offline without a ping.
        if (info == null) {
            getLogger().warning("Server '" + serverName + "' not found in BungeeCord config");
            statuses.put(serverName, msgOffline);
            pending.decrementAndGet();
            return;
        }

        info.ping((ServerPing ping, Throwable error) -> {
            boolean online = error == null && ping != null;
            // Maintenance is checked before the ping result, so a server in maintenance reports
            // the maintenance text even if the ping failed.
            if (isMaintenance(serverName)) {
                statuses.put(serverName, msgMaintenance);
            } else {
                statuses.put(serverName, online ? msgOnline : msgOffline);
            }
            pending.decrementAndGet();
        });
    }

    private boolean isMaintenance(String serverName) {
        if (maintenanceApi == null) return false;
        try {
            Server server = maintenanceApi.getServer(serverName);
            if (server != null) return maintenanceApi.isMaintenance(server);
            // With no per-server entry, the global proxy maintenance flag decides instead. Any
            // exception from the API counts as not in maintenance.
            return maintenanceApi.isMaintenance();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Turns '&' colour and format codes into section sign codes; a literal '&' stays.
     */
    private String translate(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getTag().equals(CHANNEL)) return;

        // Only respond to requests from backend servers, never from players
        if (!(event.getSender() instanceof net.md_5.bungee.api.connection.Server)) return;

        ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
        // Reads a length-prefixed modified UTF-8 string. The request must start with the
        // subchannel name, and other subchannels on this channel are ignored.
        String subChannel = in.readUTF();
        if (!subChannel.equals(SUBCHANNEL)) return;

        sendStatusToServer((net.md_5.bungee.api.connection.Server) event.getSender());
    }

    private void sendStatusToServer(net.md_5.bungee.api.connection.Server server) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(SUBCHANNEL);
        // Reply layout is the subchannel, an int count, then that many name/status pairs. For
        // example, tracking lobby and survival gives "srvstatus", 2, "lobby", status, "survival",
        // status. A server not yet pinged reports the offline text.
        out.writeInt(trackedServers.size());
        for (String srv : trackedServers) {
            out.writeUTF(srv);
            out.writeUTF(statuses.getOrDefault(srv, msgOffline));
        }

        // Sent only to the backend connection that made the request.
        server.sendData(CHANNEL, out.toByteArray());
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        // Each login triggers a full refresh on top of the scheduled one.
        pingAllServers();
    }
}
