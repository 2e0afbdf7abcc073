/*
 * Integration test that copies the built plug-in jar into a temporary plugins folder and runs it
 * in a proxy with four backend servers. The test then checks the plug-in's srvstatus
 * plugin-message answers. Lobby and survival are open local sockets, so they count as online. Down
 * and event point at a closed port, and event is also listed for maintenance. All tests share the
 * static sockets, config path and proxy, and they run in the fixed @Order sequence because each
 * one builds on the state the previous one left, such as closed sockets or a rewritten config.
 */
package com.example.serverstatus.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.serverstatus.stubs.StandInProxy;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ProxyServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar in the stand-in proxy. Each onEnable adds a schedule, so order matters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStatusIT {

    @TempDir
    static Path plugins;
    static Path config;
    static ServerSocket lobby;
    static ServerSocket survival;
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // The jar must already be built at this path, so this test can only run after packaging.
        Files.copy(Path.of("target/serverstatus-1.0.jar"), plugins.resolve("serverstatus.jar"));
        config = plugins.resolve("ServerStatus/config.yml");
        lobby = new ServerSocket(0);
        survival = new ServerSocket(0);
        // Binding and then closing a socket yields a local port that nothing listens on, so pings
        // to down and event fail.
        ServerSocket down = new ServerSocket(0);
        down.close();
        proxy = new StandInProxy(plugins.toFile(), Map.of("lobby", address(lobby),
                "survival", address(survival), "down", address(down), "event", address(down)),
                List.of("event"));
        proxy.start();
    }

    static InetSocketAddress address(ServerSocket socket) {
        return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
    }

    /** Puts the text, or an unreadable folder for null, as config.yml and enables again. */
    static void enable(String text) throws Exception {
        // The config must already exist from the previous enable. The folder that enable(null)
        // leaves is empty, so the delete works on it too.
        Files.delete(config);
        if (text == null) Files.createDirectory(config); else Files.writeString(config, text);
        ProxyServer.getInstance().getPluginManager().getPlugin("ServerStatus").onEnable();
    }

    @Test
    @Order(1)
    void firstStartWritesConfigAndAnswersLobbyOnline() {
        assertTrue(Files.isRegularFile(config));
        // The answer is the subchannel followed by name=status pairs. No config was given yet, so
        // §a is the online text from the written defaults.
        assertEquals("srvstatus lobby=§aOnline", proxy.ask("lobby", "srvstatus"));
    }

    @Test
    @Order(2)
    void answersEachServerInConfigOrder() throws Exception {
        enable("servers: [survival, down, event, missing, lobby]\nupdate-interval: 3600\n"
                + "messages: {online: '&2Up & on', offline: '&4Down', maintenance: '&eWork'}\n");
        // The missing server is not known to the proxy, so it reads as offline. The event server's
        // port is closed, but maintenance wins. In the online text, &2 becomes §2 while the lone &
        // stays literal.
        assertEquals("srvstatus survival=§2Up & on down=§4Down event=§eWork missing=§4Down"
                + " lobby=§2Up & on", proxy.ask("survival", "srvstatus"));
        assertNull(proxy.ask("survival", "other"));
    }

    @Test
    @Order(3)
    void loginRefreshesStatuses() throws Exception {
        // Closing survival's socket makes its next ping fail, so the refresh on login turns it
        // Down while the others keep their state.
        survival.close();
        proxy.login();
        assertEquals("srvstatus survival=§4Down down=§4Down event=§eWork missing=§4Down"
                + " lobby=§2Up & on", proxy.ask("lobby", "srvstatus"));
    }

    @Test
    @Order(4)
    void unreadableConfigTracksLobbyAlone() throws Exception {
        enable(null);
        // With config.yml being a directory, reading fails, and the plug-in falls back to lobby
        // alone with the default messages.
        assertEquals("srvstatus lobby=§aOnline", proxy.ask("lobby", "srvstatus"));
    }

    @Test
    @Order(5)
    void scheduleRefreshesStatuses() throws Exception {
        enable("servers: [lobby]\nupdate-interval: 1\n");
        lobby.close();
        // Polls for up to about five seconds (50 × 100 ms) so the one-second schedule has time to
        // see that lobby's socket is closed.
        for (int i = 0; i < 50 && proxy.ask("lobby", "srvstatus").contains("Online"); i++) {
            Thread.sleep(100);
        }
        assertEquals("srvstatus lobby=§cOffline", proxy.ask("lobby", "srvstatus"));
    }
}
