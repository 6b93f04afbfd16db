/*
 * Runs the built plugin jar inside a Nukkit server started in this JVM and drives it through one
 * logged-in player, checking positions, effects, titles, the config file and the server log. start
 * prepares the working directory, boots the server on its own thread and joins a player whose
 * network interface is a proxy that records title packets. Tests run in @Order sequence and share
 * the static server, plugin, player and titles, so each test inherits the position and config the
 * earlier ones left. World changes go through onServer on the server thread, and waiting is
 * counted in server ticks.
 */
package Zero.LoveRTP;

import cn.nukkit.Nukkit;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.entity.data.Skin;
import cn.nukkit.level.Location;
import cn.nukkit.math.Vector3;
import cn.nukkit.network.SourceInterface;
import cn.nukkit.network.protocol.*;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.potion.Effect;
import cn.nukkit.utils.TextFormat;
import org.junit.jupiter.api.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import static org.junit.jupiter.api.Assertions.*;

// The built jar in a real PowerNukkit server, with a stand-in game client that records titles.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainIT {
    /**
     * start deletes everything below this directory, so the tests expect to run in a scratch
     * directory.
     */
    static final Path dir = Paths.get("").toAbsolutePath();
    /**
     * Filled by the proxy while the test thread reads it, so it uses a thread-safe list; entries
     * are "type text", for example "2 Random teleport".
     */
    static final List<String> titles = new CopyOnWriteArrayList<>();
    static Server server;
    static Plugin plugin;
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        try (Stream<Path> old = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories; dir itself is kept.
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(dir.resolve("../LoveRTP.jar"), dir.resolve("plugins/LoveRTP.jar"));
        Files.write(dir.resolve("server.properties"), "xbox-auth=false\nlevel-type=FLAT\nserver-port=19142\n".getBytes());
        // Nukkit.main does not return while the server runs, so it gets its own thread.
        new Thread(() -> Nukkit.main(new String[]{"--language", "eng"})).start();
        // Each part is checked in turn because the server instance and plugin manager are null
        // until startup reaches them; plugin is assigned as a side effect.
        waitFor(() -> (server = Server.getInstance()) != null && server.getPluginManager() != null && (plugin = server.getPluginManager().getPlugin("LoveRTP")) != null && plugin.isEnabled());
        SourceInterface client = (SourceInterface) Proxy.newProxyInstance(MainIT.class.getClassLoader(), new Class[]{SourceInterface.class}, (proxy, method, args) -> {
            if (method.getName().equals("putPacket") && args[1] instanceof SetTitlePacket) titles.add(((SetTitlePacket) args[1]).type + " " + ((SetTitlePacket) args[1]).text);
            // Calls return 0 where the method returns int and null otherwise; only title packets
            // are recorded.
            return method.getReturnType() == int.class ? 0 : null;
        });
        LoginPacket login = new LoginPacket();
        login.username = "Tester";
        login.protocol = ProtocolInfo.CURRENT_PROTOCOL;
        login.clientUUID = UUID.randomUUID();
        login.skin = new Skin();
        login.skin.setSkinId("test");
        login.skin.setSkinData(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB));
        // Appends a length-prefixed two-byte JSON object and then a zero-length field to the
        // packet payload.
        login.putLInt(2);
        login.put("{}".getBytes());
        login.putLInt(0);
        ResourcePackClientResponsePacket done = new ResourcePackClientResponsePacket();
        done.responseStatus = ResourcePackClientResponsePacket.STATUS_COMPLETED;
        // The player is created and fed packets on the server thread.
        onServer(() -> {
            player = new Player(client, 1L, "127.0.0.1", 19143);
            server.addPlayer(player.getSocketAddress(), player);
            player.handleDataPacket(login);
            player.handleDataPacket(done);
        });
        waitFor(() -> player.spawned);
        // Chunk 0,0 holds the column the tests edit, so it must be populated before any test runs.
        onServer(() -> player.level.generateChunk(0, 0));
        waitFor(() -> player.level.isChunkPopulated(0, 0));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1200 times at 100 ms, about two minutes; the final call makes a timeout fail
        // the test.
        for (int i = 0; i < 1200 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    static void onServer(Runnable task) throws Exception {
        FutureTask<Void> run = new FutureTask<>(task, null);
        server.getScheduler().scheduleTask(null, run);
        // Blocks for at most 60 seconds; an exception or failed assertion inside the task comes
        // back through get.
        run.get(60, TimeUnit.SECONDS);
    }

    // Runs the commands as the player types them, then waits the given ticks.
    static void command(int ticks, String... commands) throws Exception {
        onServer(() -> Arrays.stream(commands).forEach(c -> server.dispatchCommand(player, c)));
        int end = server.getTick() + ticks;
        // Waits for the tick count to pass end: at tick 100 with 20 ticks, end is 120 and the wait
        // lasts until tick 121.
        waitFor(() -> server.getTick() > end);
    }

    // Sets x, z, the water check, and the blocks at y 4 and 5 of the column at x 0, z 0.
    static void column(int x, int watercheck, int feet, int head) throws Exception {
        plugin.getConfig().set("x", x);
        // z is set to the same value as x.
        plugin.getConfig().set("z", x);
        plugin.getConfig().set("Watercheck", watercheck);
        onServer(() -> {
            // Clears effects from earlier tests so blindness or water breathing do not carry over.
            player.removeAllEffects();
            player.level.setBlock(new Vector3(0, 4, 0), Block.get(feet), true, false);
            player.level.setBlock(new Vector3(0, 5, 0), Block.get(head), true, false);
        });
    }

    static String log() throws Exception {
        // Colour codes are stripped so the plain text matches.
        return TextFormat.clean(new String(Files.readAllBytes(dir.resolve("logs/server.log"))));
    }

    @Test
    @Order(1)
    void enableWritesConfigAndLogs() throws Exception {
        assertTrue(new String(Files.readAllBytes(dir.resolve("plugins/LoveRTP/config.yml"))).contains("Watercheck: 1"));
        assertTrue(log().contains("[LoveRTP] v1.0 Enabled"));
    }

    @Test
    @Order(2)
    void rtpTeleportsBelowThenOntoTheSurface() throws Exception {
        column(1000, 1, 0, 0);
        onServer(() -> {
            server.dispatchCommand(server.getConsoleSender(), "rtp");
            server.dispatchCommand(player, "rtp");
            // Checked inside the same server task, before any tick runs, so this is the position
            // straight after the command.
            assertEquals(-5, player.y, 0.001);
            assertTrue(player.hasEffect(Effect.BLINDNESS));
        });
        assertTrue(titles.containsAll(Arrays.asList("2 Random teleport", "3 Finding a place to land")));
        // No commands, so this only waits 20 ticks.
        command(20);
        assertEquals(4, player.y, 0.001);
        assertTrue(Math.abs(player.x) < 1000 && Math.abs(player.z) < 1000);
        assertFalse(log().contains("Exception"));
    }

    @Test
    @Order(3)
    void backReturnsOnceToWhereRtpStarted() throws Exception {
        column(1000, 1, 0, 0);
        Location start = player.getLocation();
        command(21, "rtp");
        // The first b returns exactly to the start; after a 3-block move a second b leaves the
        // player where it is.
        command(1, "b");
        assertEquals(0, player.distance(start), 0.001);
        onServer(() -> player.teleport(start.add(3, 0, 0)));
        command(1, "b");
        assertEquals(3, player.distance(start), 0.001);
    }

    @Test
    @Order(4)
    void waterAtHeadHeightGivesWaterBreathingWhenChecked() throws Exception {
        column(0, 1, 0, 9);
        command(26, "rtp");
        // 10 seconds at 20 ticks each, within 5 ticks.
        assertEquals(10 * 20, player.getEffect(Effect.WATER_BREATHING).getDuration(), 5);
        column(0, 0, 0, 9);
        command(26, "rtp");
        assertFalse(player.hasEffect(Effect.WATER_BREATHING));
    }

    @Test
    @Order(5)
    void rtpLandsUnderSnowAbove127AndBackFromAnEmptyColumn() throws Exception {
        column(0, 1, 78, 0);
        command(21, "rtp");
        assertEquals(0, player.distance(new Vector3(0.5, 4, 0.5)), 0.001);
        // A block at y 200 makes the next landing y 201.
        onServer(() -> player.level.setBlock(new Vector3(0, 200, 0), Block.get(1), true, false));
        command(21, "rtp");
        assertEquals(201, player.y, 0.001);
        // After the column is cleared, rtp leaves the player at y 201.
        onServer(() -> IntStream.range(0, 201).forEach(y -> player.level.setBlock(new Vector3(0, y, 0), Block.get(0), true, false)));
        command(21, "rtp");
        assertEquals(201, player.y, 0.001);
    }

    @Test
    @Order(6)
    void withoutPermissionNeitherCommandDoesAnything() throws Exception {
        column(1000, 1, 0, 0);
        command(21, "rtp");
        Location landed = player.getLocation();
        // Denies the permission, so neither rtp nor b moves the player.
        player.addAttachment(plugin, "Zero.can.RTP", false);
        command(26, "rtp", "b");
        assertEquals(0, player.distance(landed), 0.001);
    }

    @Test
    @Order(7)
    void disableLogs() throws Exception {
        onServer(() -> server.getPluginManager().disablePlugin(plugin));
        assertTrue(log().contains("[LoveRTP] Disabled"));
    }
}
