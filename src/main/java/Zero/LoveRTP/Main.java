/*
 * Adds two player commands to a Nukkit server. /rtp remembers where the player stood, sends them
 * to a random x and z within the configured bounds in their current world, and blinds them
 * briefly. After 20 ticks they are lifted to the surface of that column, or returned to the start
 * if none is found. With Watercheck on, a second task at 25 ticks grants water breathing if water
 * is above them. /b sends the player back to the remembered spot once.
 */
package Zero.LoveRTP;

import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.block.BlockID;
import cn.nukkit.block.BlockLava;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.event.Listener;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.level.Position;
import cn.nukkit.math.BlockFace;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.potion.Effect;
import cn.nukkit.utils.TextFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Main extends PluginBase implements Listener {

    /**
     * Scratch vector that getHighestPosition overwrites for each block lookup instead of
     * allocating a new one per height.
     */
    private Vector3 tempVector = new Vector3();
    private static final Random random = new Random(System.currentTimeMillis());
    public static boolean rand() {
        return random.nextBoolean();
    }


    /**
     * Holds one return point per player UUID; /rtp overwrites it and /b consumes it.
     */
    private Map<UUID, Location> backloc = new HashMap<>();



    @Override
    public void onEnable() {
        initConfig();
        loadConfig();
        info("v" + getDescription().getVersion() + TextFormat.GREEN + " Enabled");

    }

    private void initConfig() {
        // The data folder must exist before the default config.yml is written into it, and
        // reloadConfig then reads that file.
        getDataFolder().mkdirs();
        saveResource("config.yml");

    }
    private void loadConfig() {
        this.reloadConfig();

    }


    // Scans down from the world's top for the first solid block with a bounding box (a thin snow
    // layer has none) under a free block other than lava, so a roof is passed, and returns the
    // position on top of it.
    private Position getHighestPosition(final Position p) {
        int x = p.getFloorX();
        int z = p.getFloorZ();
        boolean free = false;
        for (int y = p.level.getDimensionData().getMaxHeight(); y >= 0; y--) {
            final Block block = p.level.getBlock(tempVector.setComponents(x, y, z));
            if (!(block.isSolid() && block.getBoundingBox() != null)) {
                free = !(block instanceof BlockLava);
            } else if (free) {
                return new Position(x + 0.5, block.getBoundingBox().getMaxY(), z + 0.5, p.level);
            }
        }
        // Returns null when the column holds no such block.
        return null;
    }


    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        // Non-players are ignored, but true is still returned so the command counts as handled.
        if (!(sender instanceof Player)) {
            return true;
        }
        UUID u = ((Player) sender).getUniqueId();
        final Location location = ((Player) sender).getLocation();

        switch (cmd.getName()) {
            case "rtp":
                if (sender.hasPermission("Zero.can.RTP")) {
                    // Saved before the jump, so /b leads to the spot the player stood on when
                    // typing /rtp.
                    backloc.put(u, location);
                    final Level level = ((Player) sender).getLevel();
                    // The y of -5 is only a holding spot until the delayed lift; with x set to
                    // 1000 the x value falls in -1000 to 999.
                    final Location loc = new Location(rand(-getConfig().getInt("x"), getConfig().getInt("x")), -5.0, rand(-getConfig().getInt("z"), getConfig().getInt("z")), level);
                    ((Player) sender).teleport(loc);
                    ((Player) sender).sendTitle(this.getConfig().getString("Title"), this.getConfig().getString("Subtitle"));
                    ((Player) sender).addEffect(Effect.getEffect(Effect.BLINDNESS).setAmplifier(5000).setDuration(20).setVisible(false));
                    // The column is scanned at the player's position 20 ticks later, while
                    // blindness still covers the wait.
                    this.getServer().getScheduler().scheduleDelayedTask(this, () -> {
                        final Position top = this.getHighestPosition(((Player) sender).getPosition());
                        ((Player) sender).teleport(top != null ? top : location);
                    }, 20);
                    // Only the exact value 1 enables the check, and its 25-tick delay places it
                    // after the lift at 20 ticks.
                    if (this.getConfig().getInt("Watercheck") == 1) {
                        this.getServer().getScheduler().scheduleDelayedTask(this, () -> {
                            if (((Player) sender).getPosition().getSide(BlockFace.UP).getLevelBlock().getId() == BlockID.STILL_WATER) {
                                ((Player) sender).addEffect(Effect.getEffect(Effect.WATER_BREATHING).setDuration(this.getConfig().getInt("Duration") * 20).setVisible(false));
                            }
                        }, 25);
                    }
                }
                return true;
            case "b":
                if (sender.hasPermission("Zero.can.RTP")) {
                    Location back = backloc.get(u);
                    if (back != null) {
                        ((Player) sender).teleport(back);
                    }
                    // The entry is removed even when nothing was saved, so each /rtp allows one
                    // /b.
                    backloc.remove(u);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns from min inclusive to max exclusive, so rand(-3, 3) gives -3 to 2; equal bounds
     * return max directly because nextInt(0) would throw.
     */
    private static int rand(final int min, final int max) {
        if (min == max) {
            return max;
        }
        return min + Main.random.nextInt(max - min);
    }
    @Override
    public void onDisable() {
        info(TextFormat.RED + "Disabled");

    }


    private void info(final String msg) {
        // Prefixes each log line with the plugin name in colour.
        this.getServer().getLogger().info(TextFormat.DARK_GRAY + "[" + TextFormat.AQUA + this.getDescription().getName() + TextFormat.DARK_GRAY + "] " + TextFormat.RESET + msg);
    }

}
