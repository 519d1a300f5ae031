// Stand-in for the Bukkit server: worlds kept in memory, players, the plug-ins of plugins/, a scheduler
// ticking every 50 ms on the main thread, and a console that reads one command a line from standard
// input (see the README). Its arguments name the worlds (default "world").
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final List<World> worlds = new ArrayList<World>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    // The console as the sender of the commands typed at it: an operator whose messages are printed as they are
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };

    public Server(String... worldNames) {
        for (String name : worldNames) {
            worlds.add(new World(name));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        // With no arguments this makes a single world named world; a Bukkit server takes its world
        // from its settings, not from its arguments.
        Server server = new Server(args.length > 0 ? args : new String[] { "world" });
        server.getPluginManager().loadPlugins(new File("plugins"));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    public List<World> getWorlds() {
        return new ArrayList<World>(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // The player of that exact name, else every player whose name holds the text, ignoring case.
    public synchronized List<Player> matchPlayer(String partial) {
        List<Player> found = new ArrayList<Player>();
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(partial)) {
                return new ArrayList<Player>(List.of(player));
            }
            if (player.getName().toLowerCase().contains(partial.toLowerCase())) {
                found.add(player);
            }
        }
        return found;
    }

    // The main thread: a tick every 50 ms, and between ticks the console lines that have come in.
    public void run(BufferedReader console) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = console.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long tickStart = System.currentTimeMillis();
            scheduler.tick();
            String line;
            // Lines such as wait, join or set belong to this server alone; a Bukkit console only
            // runs commands. A wait line holds back the lines after it while ticks go on, so wait
            // 1 read at 3000 ms keeps the next line until 4000 ms.
            while (System.currentTimeMillis() >= waitUntil && (line = lines.poll()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                if (words[0].equals("stop")) {
                    pluginManager.disablePlugins();
                    return;
                }
                try {
                    if (words[0].equals("wait")) {
                        waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                    } else {
                        command(words, line.trim());
                    }
                } catch (RuntimeException e) {
                    System.out.println("Cannot do \"" + line.trim() + "\": " + e);
                }
            }
            Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - tickStart)));
        }
    }

    private void command(String[] words, String line) {
        World world = worlds.get(0);
        switch (words[0]) {
        case "join":
            // Every player appears at 0, 64, 0 of the first world and no join event is fired,
            // whereas Bukkit fires PlayerJoinEvent when a player joins.
            Player joined = new Player(words[1], words.length > 2 && words[2].equals("op"), new Location(world, 0, 64, 0));
            synchronized (this) {
                players.put(words[1].toLowerCase(), joined);
            }
            return;
        case "perm":
            player(words[1]).addPermission(words[2]);
            return;
        case "tp":
            World to = words.length > 5 ? getWorld(words[5]) : player(words[1]).getWorld();
            player(words[1]).teleport(new Location(to, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            return;
        case "explode":
            int r = Integer.parseInt(words[4]);
            Block center = block(world, words, 1);
            List<Block> blocks = new ArrayList<Block>();
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        Block block = world.getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
                        if (x * x + y * y + z * z <= r * r && block.getTypeId() != 0) {
                            blocks.add(block);
                        }
                    }
                }
            }
            EntityExplodeEvent explosion = new EntityExplodeEvent(blocks);
            if (fire(explosion)) {
                for (Block block : explosion.blockList()) {
                    block.setTypeIdAndData(0, (byte) 0, true);
                }
            }
            return;
        case "burn":
            breakIf(fire(new BlockBurnEvent(block(world, words, 1))), block(world, words, 1));
            return;
        case "decay":
            breakIf(fire(new LeavesDecayEvent(block(world, words, 1))), block(world, words, 1));
            return;
        case "flow":
            Block from = block(world, words, 1);
            Block into = block(world, words, 4);
            if (fire(new BlockFromToEvent(from, into))) {
                // The target takes the source's type and data unchanged, where in the game a
                // spreading liquid gets a lower level.
                into.setTypeIdAndData(from.getTypeId(), from.getData(), true);
            }
            return;
        case "grow":
            grow(block(world, words, 1), TreeType.valueOf(words[4].toUpperCase()), words.length > 5 ? player(words[5]) : null);
            return;
        case "set":
            int[] type = type(words[4]);
            block(world, words, 1).setTypeIdAndData(type[0], (byte) type[1], true);
            return;
        case "get":
            Block block = block(world, words, 1);
            String text = block.getTypeId() + ":" + block.getData();
            if (block.getTypeId() == 63 || block.getTypeId() == 68) {
                text = text + " " + String.join("|", world.getSignLines(block.getX(), block.getY(), block.getZ()));
            }
            System.out.println(text);
            return;
        default:
            if (words[0].startsWith("/")) {
                dispatch(console, words, 0);
                return;
            }
            playerCommand(player(words[0]), words, line);
        }
    }

    private void playerCommand(Player player, String[] words, String line) {
        World world = player.getWorld();
        if (words[1].startsWith("/")) {
            dispatch(player, words, 1);
            return;
        }
        Block block = block(world, words, 2);
        switch (words[1]) {
        case "place":
            int[] type = type(words[5]);
            BlockState replaced = block.getState();
            block.setTypeIdAndData(type[0], (byte) type[1], true);
            if (!fire(new BlockPlaceEvent(block, replaced, player))) {
                replaced.update();
            }
            return;
        case "break":
            breakIf(fire(new BlockBreakEvent(block, player)), block);
            return;
        case "sign":
            String[] lines = Arrays.copyOf(line.split("\\s+", 6)[5].split("\\|", -1), 4);
            for (int i = 0; i < 4; i++) {
                lines[i] = lines[i] == null ? "" : lines[i];
            }
            if (fire(new SignChangeEvent(block, player, lines))) {
                world.setSignLines(block.getX(), block.getY(), block.getZ(), lines);
            }
            return;
        case "left":
        case "right":
            Action action = words[1].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
            fire(new PlayerInteractEvent(player, action, block, BlockFace.valueOf(words[5].toUpperCase())));
            return;
        case "empty":
            BlockFace face = BlockFace.valueOf(words[5].toUpperCase());
            boolean water = words[6].equals("water");
            if (fire(new PlayerBucketEmptyEvent(player, block, face, water ? Material.WATER_BUCKET : Material.LAVA_BUCKET))) {
                block.getRelative(face).setTypeIdAndData(water ? 8 : 10, (byte) 0, true);
            }
            return;
        case "fill":
            Material bucket = block.getTypeId() < 10 ? Material.WATER_BUCKET : Material.LAVA_BUCKET;
            breakIf(fire(new PlayerBucketFillEvent(player, block, BlockFace.SELF, bucket)), block);
            return;
        default:
            throw new IllegalArgumentException("unknown command");
        }
    }

    // words[at] is "/LABEL", the words after it the arguments
    private void dispatch(CommandSender sender, String[] words, int at) {
        if (!pluginManager.dispatchCommand(sender, words[at].substring(1), Arrays.copyOfRange(words, at + 1, words.length))) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    // The states of a small tree (logs 17, leaves 18) or a huge mushroom (99 brown, 100 red) over this block.
    private void grow(Block base, TreeType species, Player player) {
        List<BlockState> states = new ArrayList<BlockState>();
        // The shape never varies here. A tree is four logs with leaves around the top log and a
        // plus of five leaves above it. A mushroom is a three-block stem under a 3 by 3 cap. The
        // game picks these heights at random.
        int stem = species == TreeType.TREE ? 17 : species == TreeType.BROWN_MUSHROOM ? 99 : 100;
        int height = species == TreeType.TREE ? 4 : 3;
        for (int y = 0; y < height; y++) {
            states.add(state(base, 0, y, 0, stem, species == TreeType.TREE ? 0 : 10));
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (species != TreeType.TREE) {
                    states.add(state(base, x, height, z, stem, 14));
                } else {
                    if (x != 0 || z != 0) {
                        states.add(state(base, x, height - 1, z, 18, 0));
                    }
                    if (x == 0 || z == 0) {
                        states.add(state(base, x, height, z, 18, 0));
                    }
                }
            }
        }
        if (fire(new StructureGrowEvent(species, player, states))) {
            for (BlockState state : states) {
                state.update();
            }
        }
    }

    private static BlockState state(Block base, int x, int y, int z, int type, int data) {
        BlockState state = base.getWorld().getBlockAt(base.getX() + x, base.getY() + y, base.getZ() + z).getState();
        state.setTypeId(type);
        state.setData(new MaterialData((byte) data));
        return state;
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    private static void breakIf(boolean allowed, Block block) {
        if (allowed) {
            block.setTypeIdAndData(0, (byte) 0, true);
        }
    }

    private synchronized Player player(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " has joined");
        }
        return player;
    }

    private static Block block(World world, String[] words, int at) {
        return world.getBlockAt(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }

    private static int[] type(String text) {
        String[] parts = text.split(":");
        return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
    }
}
