/*
 * Runs a block-change logging plugin's lifecycle and its single player command. On enable it
 * registers three listeners, creates the data folders, loads or extends the world-name-to-id table
 * in core.dat, and starts a background thread that expires old entries from lookup_cache and
 * piston_cache. The command handler parses parameters into a time span, radius, user and block
 * filters, checks permissions, then toggles inspect mode, prints help or the version, purges old
 * records, or rolls back or restores changes. Rollback and purge run on worker threads over the
 * shared static maps. A rollback reads records off-thread, hands each chunk's block edits to the
 * server's main thread, and waits on rollback_hash until that chunk is applied.
 */
package com.syrelix.core;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every field is static and shared by the listeners, the worker threads started here and the
 * command handler. The maps are wrapped in Collections.synchronizedMap, so single get and put
 * calls are thread-safe. Iterating one must hold the map's own lock, as the expiry loop does for
 * lookup_cache.
 */
public class CoreProtection extends JavaPlugin {
    static String driver = "com.mysql.jdbc.Driver";
    /**
     * onDisable closes mysql_connection and mysql_connection_lookup when they are open. The
     * rollback and purge threads in this class take their connections from
     * CoreProtectionConfig.connect instead of these fields.
     */
    static Connection mysql_connection = null;
    static Connection mysql_connection_lookup = null;
    static Connection mysql_connection_tracking = null;
    /**
     * When 1, onEnable prints the summed feature flags and connection settings, and the expiry
     * loop reports how many cache entries each pass scanned.
     */
    static int debug = 0;
    /**
     * Feature switches where 1 means on. These are the starting values, and onEnable calls
     * CoreProtectionConfig.init() after the world table is loaded. Of these switches, this class
     * itself reads only debug, noisy_default, use_mysql and portals.
     */
    static int natural_block_break = 1;
    static int player_block_break = 1;
    static int player_block_place = 1;
    static int sign_text = 1;
    static int player_buckets = 1;
    static int explosions = 1;
    static int block_burn = 1;
    static int leaf_decay = 1;
    static int tree_growth = 1;
    static int mushroom_growth = 1;
    static int water_flow = 1;
    static int lava_flow = 1;
    static int liquid_tracking = 1;
    static int player_interact = 0;
    /**
     * When 1, every rollback or restore starts in noisy mode without the n flag. It then prints
     * chunk or file counts, scanned rows and elapsed time.
     */
    static int noisy_default = 0;
    /**
     * Selects the storage back end everywhere in this class. A value of 1 uses the prefixed MySQL
     * tables; 0 uses the .dat files under plugins/CoreData.
     */
    static int use_mysql = 0;
    static String host = "localhost";
    static int port = 3306;
    static String database = "database";
    static String username = "root";
    static String password = "";
    /**
     * Prepended to the players, blocks and signs table names in every query built in this class.
     */
    static String prefix = "co_";
    /**
     * Loop condition of the cache-expiry thread. onDisable sets it to 0, and the thread exits
     * after the pass in progress, which can still include up to 15 seconds of sleep.
     */
    static int running = 1;
    static int webserver = 0;
    /**
     * When nonzero, rollback and restore leave block type 90 untouched instead of setting it.
     */
    static int portals = 1;
    static int entity_change = 1;
    static int block_ignite = 1;
    static int block_movement = 1;
    static int pistons = 1;
    static int double_click = 0;
    static List<Integer> track_blocks = Arrays.asList(26,27,28,31,32,37,38,39,40,50,55,59,64,63,65,66,68,69,70,71,72,75,76,77,78,93,94,96,106);
    /**
     * Highest world id handed out so far. onEnable adds one for each record stored in core.dat,
     * then gives world_id + 1 to each loaded world missing from the table.
     */
    static int world_id = 0;
    /**
     * Set to 1 while a rollback or restore thread runs, and back to 0 when that thread finishes or
     * fails. Only one run can be active at a time across all players.
     */
    static int in_progress = 0;
    /**
     * worlds_hash and worlds_hash2 form a two-way lookup between world name and numeric world id,
     * filled together by onEnable. Records store the id, and rollback maps it back to a name
     * through worlds_hash2.
     */
    static Map<String,Integer> worlds_hash = Collections.synchronizedMap(new HashMap<String,Integer>());
    static Map<Integer,String> worlds_hash2 = Collections.synchronizedMap(new HashMap<Integer,String>());
    /**
     * Per-player progress of a running rollback as {rows scanned, blocks changed, chunk done}. The
     * worker thread and the main-thread task replace the whole array on every update rather than
     * editing it. The worker polls index 2 to learn when the main thread has finished applying a
     * chunk.
     */
    static Map<String,int[]> rollback_hash = Collections.synchronizedMap(new HashMap<String,int[]>());
    /**
     * Inspect-mode state per player name. An absent entry means off, and the inspect subcommand
     * flips it.
     */
    static Map<String,Boolean> inspecting = Collections.synchronizedMap(new HashMap<String,Boolean>());
    /**
     * Per-chunk lock flags keyed by the chunk coordinate string "cx.cz". Purge sets a chunk's
     * entry back to false in a finally block after rewriting that chunk's block file.
     */
    static Map<String,Boolean> file_lock = Collections.synchronizedMap(new HashMap<String,Boolean>());
    static Map<String,Integer> block_ids = Collections.synchronizedMap(new HashMap<String,Integer>());
    static Map<Integer,String> block_names = Collections.synchronizedMap(new HashMap<Integer,String>());
    /**
     * Recent block owners keyed by "x.y.z.worldid". value[0] is the entry's unix time in seconds,
     * which the expiry thread compares against a 30-second cut-off. Rollback writes [time, user,
     * type] here for every non-air block it sets.
     */
    static Map<String,String[]> lookup_cache = Collections.synchronizedMap(new HashMap<String,String[]>());
    static Map<String,int[]> block_lookups = Collections.synchronizedMap(new HashMap<String,int[]>());
    /**
     * Expired by the same background thread, which reads value[0] as a unix timestamp in seconds.
     * Nothing else in this class writes to it.
     */
    static Map<String,String[]> piston_cache = Collections.synchronizedMap(new HashMap<String,String[]>());
	
	/**
	 * Listeners are registered first. Any exception from the folder, world-table or config steps
	 * afterwards drops start to 0. The plugin then logs a fatal line and disables itself instead
	 * of starting its update and expiry threads.
	 */
	@Override
	public void onEnable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        getServer().getPluginManager().registerEvents(new CoreProtectionBlockListener(this), this);
        getServer().getPluginManager().registerEvents(new CoreProtectionPlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new CoreProtectionEntityListener(this), this);
        int start = 1;

        try {
            // Creates plugins/CoreData and its b, p and s subfolders. The rollback and purge code
            // use these for per-chunk block records, per-player profile records and per-chunk sign
            // records. mkdir creates only one level, so the parent folder has to exist before the
            // subfolders are made.
            boolean exists = (new File("plugins/CoreData/")).exists();
            if (!exists) {
                new File("plugins/CoreData").mkdir();
            }

            exists = (new File("plugins/CoreData/b/")).exists();
            if (!exists) {
                new File("plugins/CoreData/b").mkdir();
            }
            exists = (new File("plugins/CoreData/p/")).exists();
            if (!exists) {
                new File("plugins/CoreData/p").mkdir();
            }
            exists = (new File("plugins/CoreData/s/")).exists();
            if (!exists) {
                new File("plugins/CoreData/s").mkdir();
            }
            // core.dat holds one writeUTF record per world in the form "name,id". Reading stops
            // when the file pointer reaches the end and leaves it there, so the writeUTF calls
            // below append new worlds instead of overwriting stored ones.
            RandomAccessFile file = new RandomAccessFile("plugins/CoreData/core.dat", "rw"); // "r" is read-only mode, "rw" is read-write mode
            file.seek(0);
            while (file.getFilePointer() < file.length()) {
                String line = file.readUTF();
                String[] data = line.split(",");
                String dworld = data[0];
                // A record without a comma, or with an id that is not a number, throws here and
                // aborts startup through the catch below.
                int did = Integer.parseInt(data[1]);
                worlds_hash.put(dworld,did);
                worlds_hash2.put(did,dworld);
                // world_id ends up as the number of stored records. With two stored worlds, the
                // next new world therefore gets id 3.
                world_id = world_id + 1;
            }

            List<World> worlds = getServer().getWorlds();
            for(World world : worlds){
                String worldname = world.getName();
                // Only worlds missing from the table get a new id, so a world keeps the id it was
                // first given across restarts.
                if(worlds_hash.get(worldname) == null){
                    world_id = world_id + 1;
                    worlds_hash.put(worldname,world_id);
                    worlds_hash2.put(world_id,worldname);
                    file.writeUTF(worldname + "," + world_id);
                }
            }
            file.close();
            
            // Configuration is read only after the world table is loaded. An exception here also
            // aborts startup.
            CoreProtectionConfig.init();
            if(debug == 1){
                System.out.println("" + (natural_block_break + player_block_break + player_block_place +
                        sign_text + player_buckets + explosions + block_burn + leaf_decay + tree_growth +
                        mushroom_growth + water_flow + lava_flow + liquid_tracking + player_interact + noisy_default +
                        use_mysql) + host + port + database + username + password);
            }
        }
        catch (Exception e) {
            start = 0;
        }

        if(start == 1){
            System.out.println(pdfFile.getName() + " версия" + pdfFile.getVersion() + " включен!");
            
            if(use_mysql == 1){
                System.out.println("[CoreProtect] Используется MySQL для хранения даных.");
            }
            else{
                System.out.println("[CoreProtect] Использование файлов БД для хранения.");
            }

            // The update check runs on its own thread so that it never blocks onEnable.
            final Plugin pl = this;
            final String version = pdfFile.getVersion();
            Runnable r = new Runnable(){
                public void run(){
                    CoreProtectionConfig.checkUpdates(pl, version);
                }
            };
            Thread t1 = new Thread(r);
            t1.start();


            // Each pass of the expiry loop drops lookup_cache entries whose stored time is more
            // than 30 seconds before the pass began. It then sleeps 5 seconds, applies the same
            // cut-off to piston_cache, and sleeps 10 seconds. Because the cut-off is computed only
            // once per pass, a piston entry is about 35 seconds old or more when it is removed.
            Runnable r2 = new Runnable(){
                public void run(){
                    while(running == 1){
                        try {
                            int timestamp = (int) (System.currentTimeMillis() / 1000L) - 30;
                            int scan = 0;
                            // Iterating a synchronizedMap view needs the map's own lock. Holding
                            // it keeps listener puts from interleaving with the iterator during
                            // the scan.
                            synchronized(lookup_cache){
                                Iterator<Map.Entry<String, String[]>> it = lookup_cache.entrySet().iterator();
                                while (it.hasNext()) {
                                    try {
                                        Map.Entry<String, String[]> entry = it.next();
                                        String[] data = entry.getValue();
                                        // value[0] is parsed as a whole number of seconds. An
                                        // entry that does not parse throws, and the catch below
                                        // ends this pass instead of skipping only that entry.
                                        int time = Integer.valueOf(data[0]);
                                        if (time < timestamp) {
                                            try {
                                                it.remove();
                                            }
                                            catch (Exception e) {
                                                // do nothing
                                            }
                                        }
                                        scan++;
                                    }
                                    catch (Exception e) {
                                        // Remaining entries are left for the next pass, about 15
                                        // seconds later.
                                        break;
                                    }
                                }
                            }
                            if (debug == 1) {
                                System.out.println("[DEBUG] Scanned " + scan + " standard cache items");
                            }
                            Thread.sleep(5000);
                            scan = 0;

                            // Same expiry rule as lookup_cache, reusing the cut-off that was
                            // computed before the 5-second sleep.
                            Iterator<Map.Entry<String,String[]>> it2 = piston_cache.entrySet().iterator();
                            while(it2.hasNext()) {
                                try {
                                    Map.Entry<String,String[]> entry = it2.next();
                                    String[] data = entry.getValue();
                                    int time = Integer.valueOf(data[0]);
                                    if(time < timestamp){
                                        try {
                                            it2.remove();
                                        }
                                        catch(Exception e){
                                            // do nothing
                                        }
                                    }
                                    scan++;
                                }
                                catch(Exception e){
                                    break;
                                }
                            }
                            if(debug == 1){
                                System.out.println("[DEBUG] Scanned " + scan + " piston cache items");
                            }
                            Thread.sleep(10000);
                        }
                        catch(Exception e){
                            // An interrupted sleep or any other failure is logged, and the while
                            // loop goes straight on to the next pass.
                            System.out.println("Error when clearing old cached data.");
                            System.err.println(e.getMessage());
                        }
                    }
                }
            };
            Thread t2 = new Thread(r2);
            t2.start();
        }
        else{
            // Setup threw, so neither background thread was started, and disabling leaves nothing
            // of this plugin running.
            System.out.println("FATAL: " + pdfFile.getName() + " не удалось запустить.");
            getServer().getPluginManager().disablePlugin(this);
        }
	}
	 
	/**
	 * Stops the expiry loop by clearing running, then closes the two shared connections if they
	 * are open. Close failures are ignored so shutdown always completes. A rollback or purge
	 * thread already running is left to finish on its own.
	 */
	@Override
	public void onDisable() {
        running = 0;
        try{
            if(mysql_connection != null && !mysql_connection.isClosed()){
                mysql_connection.close();
            }
            if(mysql_connection_lookup != null && !mysql_connection_lookup.isClosed()){
                mysql_connection_lookup.close();
            }
        }
        catch (Exception e) {
            // do nothing
        }
	}
 
	/**
	 * Handles /ядро, /coreprotect and /co for players only. args[0] is the subcommand, and every
	 * later argument is parsed as a parameter before the subcommand is dispatched. The method
	 * returns false only for other command names, so Bukkit prints its usage text only in that
	 * case.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Console and other non-player senders get a refusal but the method still returns true, so
        // no usage text follows.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cЭту команду могут использовать только игроки.");
            return true;
        }
        final Player player = (Player) sender;
		if ((cmd.getName().toLowerCase().equals("ядро")) || (cmd.getName().toLowerCase().equals("coreprotect")) || (cmd.getName().toLowerCase().equals("co"))) {
            // resultc counts the arguments seen, and only arguments after the first are parsed.
            // next remembers a key given on its own, such as t:, so that the following argument is
            // read as that key's value.
            int resultc = 0;
            String arg_user = "";
            int rbseconds = 0;
            // -1 means no radius was given. valid_user tracks the bare-word user rule: -1 none
            // seen, 0 one bare word taken as the user, 1 user set through a p:/u: key, -2 cleared
            // by a second bare word.
            int arg_radius = -1;
            int valid_user = -1;
            int next = 0;
            int noisy = 0;
            // Parts of the time span in weeks, days, hours, minutes and seconds. ts collects their
            // readable form for the completion message.
            double w = 0;
            double d = 0;
            double h = 0;
            double m = 0;
            double s = 0;
            String ts = "";
            final List<Integer> arg_blocks = new ArrayList<Integer>();
            final List<Integer> arg_exclude = new ArrayList<Integer>();
            int arg_restricted = 0;
            int arg_excluded = 0;
            if(noisy_default == 1){
                noisy = 1;
            }
            for(String arg : args){
                if (resultc > 0) {
                    // Every parameter is trimmed, lowercased and stripped of backslashes and
                    // single quotes before matching. Keys are therefore case-insensitive, and the
                    // user name later used in file paths and queries contains neither character.
                    arg = arg.trim().toLowerCase();
                    arg = arg.replaceAll("\\\\", "");
                    arg = arg.replaceAll("'", "");
                    // A key given on its own, such as t: followed by 3h in the next argument, only
                    // sets next. The value branches below test next as well as the prefix, so the
                    // following argument is taken as the value.
                    if(arg.equals("t:") || arg.equals("time:")){
                        next = 1;
                    }
                    else if(arg.equals("r:") || arg.equals("radius:")){
                        next = 2;
                    }
                    else if(arg.equals("p:") || arg.equals("player:") || arg.equals("u:") || arg.equals("user:")){
                        next = 3;
                    }
                    else if(arg.equals("b:") || arg.equals("block:") || arg.equals("blocks:")){
                        next = 4;
                    }
                    else if(arg.equals("e:") || arg.equals("exclude:")){
                        next = 5;
                    }
                    else if(next == 1 || arg.startsWith("t:") || arg.startsWith("time:")){
                        arg = arg.replaceAll("time:", "");
                        arg = arg.replaceAll("t:", "");
                        arg = arg.replaceAll("y", "y:");
                        arg = arg.replaceAll("m", "m:");
                        arg = arg.replaceAll("w", "w:");
                        arg = arg.replaceAll("d", "d:");
                        arg = arg.replaceAll("h", "h:");
                        arg = arg.replaceAll("s", "s:");
                        // A unit given twice keeps the later value rather than adding the two. A
                        // piece with no digits is ignored. Decimals are accepted, so t:1.5h gives
                        // 1.5 * 3600 = 5400 seconds.
                        for (final String piece : arg.split(":")) {
                            if (piece.endsWith("w")) {
                                String digits = piece.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0){
                                    w = Double.parseDouble(digits);
                                    ts = ts + " " + w + " week(s)";
                                }
                            }
                            else if (piece.endsWith("d")) {
                                String digits = piece.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0){
                                    d = Double.parseDouble(digits);
                                    ts = ts + " " + d + " day(s)";
                                }
                            }
                            else if (piece.endsWith("h")) {
                                String digits = piece.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0){
                                    h = Double.parseDouble(digits);
                                    ts = ts + " " + h + " hour(s)";
                                }
                            }
                            else if (piece.endsWith("m")) {
                                String digits = piece.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0){
                                    m = Double.parseDouble(digits);
                                    ts = ts + " " + m + " minute(s)";
                                }
                            }
                            else if (piece.endsWith("s")) {
                                String digits = piece.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0){
                                    s = Double.parseDouble(digits);
                                    ts = ts + " " + s + " second(s)";
                                }
                            }
                        }
                        // The sum is truncated to int. 1.5 minutes gives 90 seconds, while 0.01
                        // seconds gives 0, which later counts as no time given.
                        double rs = (w * 7 * 24 * 60 * 60) + (d * 24 * 60 * 60) + (h * 60 * 60) + (m * 60) + (s);
                        rbseconds = (int) rs;
                        next = 0;
                    }
                    else if (next == 2 || arg.startsWith("r:") || arg.startsWith("radius:")) {
                        arg = arg.replaceAll("radius:", "");
                        arg = arg.replaceAll("r:", "");
                        // Only a plain non-negative integer without leading zeros is accepted.
                        // Anything else leaves arg_radius at -1, which the rollback path treats as
                        // no radius.
                        if (arg.matches("^(0|[1-9][0-9]*)$")) {
                            arg_radius = Integer.parseInt(arg);
                        }
                        next = 0;
                    }
                    else if(arg.startsWith("p:") || arg.startsWith("player:") || arg.startsWith("u:") || arg.startsWith("user:")){
                        arg = arg.replaceAll("player:", "");
                        arg = arg.replaceAll("user:", "");
                        arg = arg.replaceAll("p:", "");
                        arg = arg.replaceAll("u:", "");
                        valid_user = 1;
                        arg_user = arg;
                        next = 0;
                    }

                    else if (next == 4 || arg.startsWith("b:") || arg.startsWith("block:") || arg.startsWith("blocks:")) {
                        arg = arg.replaceAll("blocks:", "");
                        arg = arg.replaceAll("block:", "");
                        arg = arg.replaceAll("b:", "");
                        if (arg.indexOf(",") > -1) {
                            for (String piece : arg.split(",")) {
                                String digits = piece.replaceAll("[^0-9]", "");
                                if((digits.length() > 0) && (piece.length() == digits.length())){
                                    arg_blocks.add(Integer.parseInt(digits));
                                    arg_restricted = 1;
                                }
                                else if(piece.length() > 0){
                                    int blockId = CoreProtectionFunctions.block_id(piece);
                                    if(blockId > -1){
                                        arg_blocks.add(blockId);
                                        arg_restricted = 1;
                                    }
                                }
                            }
                        }
                        else {
                            String digits = arg.replaceAll("[^0-9]", "");
                            if((digits.length() > 0) && (arg.length() == digits.length())){
                                arg_blocks.add(Integer.parseInt(digits));
                                arg_restricted = 1;
                            }
                            else if(arg.length() > 0){
                                int blockId = CoreProtectionFunctions.block_id(arg);
                                if(blockId > -1){
                                    arg_blocks.add(blockId);
                                    arg_restricted = 1;
                                }
                            }
                        }
                        next = 0;
                    }
                    else if (next == 5 || arg.startsWith("e:") || arg.startsWith("exclude:")) {
                        arg = arg.replaceAll("exclude:", "");
                        arg = arg.replaceAll("e:", "");
                        if (arg.indexOf(",") > -1) {
                            for (String piece : arg.split(",")) {
                                String digits = piece.replaceAll("[^0-9]", "");
                                if((digits.length() > 0) && (piece.length() == digits.length())){
                                    arg_exclude.add(Integer.parseInt(digits));
                                    arg_excluded = 1;
                                }
                                else if(piece.length() > 0){
                                    int blockId = CoreProtectionFunctions.block_id(piece);
                                    if(blockId > -1){
                                        arg_exclude.add(blockId);
                                        arg_excluded = 1;
                                    }
                                }
                            }
                        }
                        else {
                            String digits = arg.replaceAll("[^0-9]", "");
                            if((digits.length() > 0) && (arg.length() == digits.length())){
                                arg_exclude.add(Integer.parseInt(digits));
                                arg_excluded = 1;
                            }
                            else if(arg.length() > 0){
                                int blockId = CoreProtectionFunctions.block_id(arg);
                                if(blockId > -1){
                                    arg_exclude.add(blockId);
                                    arg_excluded = 1;
                                }
                            }
                        }
                        next = 0;
                    }
                    else if(arg.equals("n") || arg.equals("noisy")){
                        noisy = 1;
                    }
                    else if(next == 3 && valid_user < 1){
                        valid_user = 1;
                        arg_user = arg;
                        next = 0;
                    }
                    else if(valid_user == -1){
                        valid_user = 0;
                        arg_user = arg;
                    }
                    else if(valid_user == 0){
                        arg_user = "";
                        valid_user = -2;
                    }
                }
                resultc++;
            }
            // coreprotect.* or operator status covers every subcommand. Otherwise the permission
            // node has to match the subcommand in args[0]. The version subcommand never checks
            // permission.
            if (resultc > 0) {
                String corecommand = args[0].toLowerCase();
                boolean permission = false;
                if (player.hasPermission("coreprotect.*") || player.isOp()) {
                    permission = true;
                }
                else if (player.hasPermission("coreprotect.rollback") && corecommand.equals("rollback")) {
                    permission = true;
                }
                else if (player.hasPermission("coreprotect.restore") && corecommand.equals("restore")) {
                    permission = true;
                }
                else if (player.hasPermission("coreprotect.inspect") && (corecommand.equals("i") || corecommand.equals("inspect"))) {
                    permission = true;
                }
                else if (player.hasPermission("coreprotect.help") && corecommand.equals("help")) {
                    permission = true;
                }
                else if (player.hasPermission("coreprotect.purge") && corecommand.equals("purge")) {
                    permission = true;
                }
                // Rollback and restore need at least one parameter after the subcommand. With none
                // they match no branch below and the command prints nothing.
                if (resultc > 1 && (corecommand.equals("rollback") || corecommand.equals("restore"))) {
                    if(permission){
                        int a = 0;
                        // action 0 is a rollback and 1 a restore. It decides which rb flag value
                        // gets flipped and whether the apply step places or removes each block.
                        if(corecommand.equals("restore")){
                            a = 1;
                        }
                        final int action = a;
                        // #global without a radius is refused. An empty user is allowed only
                        // together with a radius, in which case it becomes #global. Both refusals
                        // share the missing-radius message below.
                        boolean globalFlag = true;
                        if(arg_user.equalsIgnoreCase("#global")){
                            arg_user = "#global";
                            if(arg_radius == -1){
                                globalFlag = false;
                            }
                        }
                        if(globalFlag && (arg_user.length() > 0 || (arg_user.length() == 0 && arg_radius > -1))){
                            if(arg_user.length() == 0){
                                arg_user = "#global";
                            }
                            String rollbackuser = arg_user;
                            // If an online player's name matches the given name ignoring case,
                            // that player's exact spelling is used in the profile lookup, the
                            // query and the messages. Other names keep the lowercased form
                            // produced by parsing.
                            List<Player> players = getServer().matchPlayer(rollbackuser);
                            for(Player p : players) {
                                if(p.getName().equalsIgnoreCase(rollbackuser)){
                                    rollbackuser = p.getName();
                                }
                            }
                            if(rbseconds > 0){
                                final int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                // stime is the oldest unix time affected. For t:1h at time
                                // 1,000,000 it is 996,400, and only records newer than that are
                                // changed.
                                final int stime = unixtimestamp - rbseconds;
                                final int radius = arg_radius;
                                try {
                                    boolean exists = true;
                                    // With file storage, a named user is known only if
                                    // plugins/CoreData/p/<name>.dat exists. MySQL mode skips this
                                    // check, and #global never needs a file.
                                    if(use_mysql == 0){
                                        exists = (new File("plugins/CoreData/p/" + rollbackuser.toLowerCase() + ".dat")).exists();
                                    }
                                    if(!exists && (!rollbackuser.equals("#global"))){
                                        player.sendMessage("§cPlayer \"" + rollbackuser + "\" не найдено.");
                                    }
                                    else{
                                        // Only one rollback or restore may run at a time across
                                        // the server. The worker thread clears the flag at its
                                        // end, including when it fails.
                                        if(in_progress == 0){
                                            in_progress = 1;
                                            if(action == 0){
                                                player.sendMessage("§d[CoreProtect] Начало отката \"" + rollbackuser + "\".");
                                            }
                                            else{
                                                player.sendMessage("§d[CoreProtect] Началось востановление \"" + rollbackuser + "\".");
                                            }
                                            final Player player2 = player;
                                            final Plugin plugin = this;
                                            // The player's position is read here, when the command
                                            // runs. The radius test later measures from this point
                                            // even if the player moves during the run.
                                            final double p_x = player.getLocation().getX();
                                            final double p_z = player.getLocation().getZ();
                                            final String rtime = ts;
                                            final String rollbackuser2 = rollbackuser;
                                            final int noisy2 = noisy;

                                            final int excluded = arg_excluded;
                                            final int restricted = arg_restricted;
                                            final List<Integer> blist = arg_blocks;
                                            final List<Integer> elist = arg_exclude;
                                            // The worker thread collects the chunks to scan and
                                            // removes duplicates, then handles one chunk at a
                                            // time. For each chunk it reads and flags the records
                                            // here, then hands the block edits to a main-thread
                                            // task before moving on.
                                            Runnable r = new Runnable(){
                                                public void run(){
                                                    try {
                                                        final int time1 = (int) (System.currentTimeMillis() / 1000L);
                                                        ArrayList<String> blocks = new ArrayList<String>();
                                                        // #global scans a square of chunks around the
                                                        // player's chunk at the moment the worker starts.
                                                        // The half-width is integer division before
                                                        // Math.ceil. Radius 20 gives (20 + 16) / 16 = 2 and
                                                        // a 5 by 5 square of 25 chunks; radius 0 gives a 3
                                                        // by 3 square.
                                                        if(rollbackuser2.equals("#global")){
                                                            Chunk chunk = player2.getLocation().getChunk();
                                                            int cx = chunk.getX();
                                                            int cz = chunk.getZ();
                                                            int xmin = cx - (int)Math.ceil((radius + 16) / 16);
                                                            int xmax = cx + (int)Math.ceil((radius + 16) / 16);
                                                            int zmin = cz - (int)Math.ceil((radius + 16) / 16);
                                                            int zmax = cz + (int)Math.ceil((radius + 16) / 16);
                                                            for(int xc = xmin; xc <= xmax; xc++){
                                                                for(int zc = zmin; zc <= zmax; zc++){
                                                                    String cord = xc + "." + zc;
                                                                    blocks.add(cord);
                                                                }
                                                            }
                                                        }
                                                        else if(use_mysql == 1){
                                                            Connection connection = CoreProtectionConfig.connect(1);
                                                            if (connection != null) {
                                                                String selectQuery = "SELECT * FROM " + prefix + "players WHERE user=? AND time > '" + stime + "' ORDER BY id DESC";
                                                                PreparedStatement stat = connection.prepareStatement(selectQuery);
                                                                stat.setString(1, rollbackuser2);
                                                                ResultSet results = stat.executeQuery();
                                                                while (results.next()) {
                                                                    int cx = results.getInt("cx");
                                                                    int cz = results.getInt("cz");
                                                                    String pre_datacords = cx + "." + cz;
                                                                    blocks.add(pre_datacords);
                                                                }
                                                                results.close();
                                                                stat.close();
                                                            }
                                                        }
                                                        else{
                                                            // Profile lines are fixed-width "time,chunk" records
                                                            // read backwards. The first line's width is taken as
                                                            // every line's width, and the reader steps back one
                                                            // line plus its newline at a time. With 300 bytes
                                                            // and 99-character lines, the reads start at 200,
                                                            // 100 and 0. Reading stops at the first record at or
                                                            // before stime, so only the recent tail is visited.
                                                            RandomAccessFile file_profile = new RandomAccessFile("plugins/CoreData/p/" + rollbackuser2.toLowerCase() + ".dat", "rw"); // "r" is read-only mode, "rw" is read-write mode
                                                            file_profile.seek(0);
                                                            long c = file_profile.length();
                                                            if(c > 0){
                                                                String firstline = file_profile.readLine();
                                                                int linelength = firstline.length();
                                                                while (c > 0) {
                                                                    c = c - (linelength + 1);
                                                                    file_profile.seek(c);
                                                                    String line = file_profile.readLine();
                                                                    String[] data = line.split(",");
                                                                    int time = Integer.parseInt(data[0].trim());
                                                                    if(time <= stime){
                                                                        break;
                                                                    }
                                                                    String pre_datacords = data[1].trim();
                                                                    blocks.add(pre_datacords);
                                                                }
                                                            }
                                                            file_profile.close();
                                                        }
                                                        // Duplicates are removed while keeping first-seen
                                                        // order, so each chunk is scanned exactly once.
                                                        Set<String> set = new HashSet<String>();
                                                        List<String> newList = new ArrayList<String>();

                                                        for (Iterator<String> iter = blocks.iterator(); iter.hasNext(); ) {
                                                            String element = iter.next();
                                                            if (set.add(element))
                                                                newList.add(element);
                                                        }
                                                        blocks.clear();
                                                        blocks.addAll(newList);
                                                        // Progress starts at {0, 0, 0} under the player's
                                                        // name. The main-thread task and the wait loop below
                                                        // read the same key.
                                                        rollback_hash.put(player2.getName(), new int[3]);
                                                        int file = 0;
                                                        if(noisy2 == 1){
                                                            if(use_mysql == 1){
                                                                player2.sendMessage("§d[CoreProtect] Found " + blocks.size() + " chunk(s) to scan.");
                                                            }
                                                            else{
                                                                player2.sendMessage("§d[CoreProtect] Found " + blocks.size() + " file(s) to scan.");
                                                            }
                                                        }
                                                        // file counts every chunk visited, including chunks
                                                        // with no block file, and feeds the noisy Scanned
                                                        // x/y lines.
                                                        for(final String cords : blocks){
                                                            file++;
                                                            String blockfile = "plugins/CoreData/b/" + cords + ".dat";
                                                            boolean exists = (new File(blockfile)).exists();
                                                            // In file mode, a chunk with no block file jumps
                                                            // straight to setting the done flag below. In MySQL
                                                            // mode every chunk is queried.
                                                            if(exists || use_mysql == 1){
                                                                int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                                int scan = rollback_hash_data[0];
                                                                int count = rollback_hash_data[1];
                                                                List<String> rdata = new ArrayList<String>();
                                                                if(use_mysql == 1){
                                                                    // The chunk key is "cx.cz", so splitting on the
                                                                    // escaped dot gives the two chunk coordinates for
                                                                    // the query.
                                                                    String[] bxz = cords.split("\\.");
                                                                    int bx = Integer.parseInt(bxz[0]);
                                                                    int bz = Integer.parseInt(bxz[1]);
                                                                    Connection connection = CoreProtectionConfig.connect(1);
                                                                    if (connection != null) {
                                                                        Statement stat = connection.createStatement();
                                                                        // Rows for this chunk newer than stime, highest id
                                                                        // first, so the collected list runs from the latest
                                                                        // change to the earliest.
                                                                        String selectQuery = "SELECT * FROM " + prefix + "blocks WHERE cx='" + bx + "' AND cz='" + bz + "' AND time > '" + stime + "' ORDER BY id DESC";
                                                                        ResultSet results = stat.executeQuery(selectQuery);
                                                                        while (results.next()) {
                                                                            scan++;
                                                                            int id = results.getInt("id");
                                                                            String time = results.getString("time");
                                                                            String dplayer = results.getString("user");
                                                                            String blockcords = results.getString("bcords");
                                                                            String dtype = results.getString("type");
                                                                            String ddata = results.getString("data");
                                                                            int daction = results.getInt("action");
                                                                            int drb = results.getInt("rb");
                                                                            String dwid = results.getString("wid");
                                                                            int vd = 1;
                                                                            // bcords is "x.y.z", and the distance uses only x
                                                                            // and z against the saved position. A block 30 above
                                                                            // the player at the same x and z therefore counts as
                                                                            // distance 0. The record's world id must also map to
                                                                            // the player's current world.
                                                                            if(radius > -1){
                                                                                String world = worlds_hash2.get(Integer.parseInt(dwid));
                                                                                String[] datacords = blockcords.split("\\.");
                                                                                int dx = Integer.parseInt(datacords[0]);
                                                                                int dz = Integer.parseInt(datacords[2]);
                                                                                double dist = Math.sqrt(Math.pow(dx - p_x, 2) + Math.pow(dz - p_z, 2));
                                                                                if(world.equals(player2.getWorld().getName()) && dist <= radius){
                                                                                    vd = 1;
                                                                                }
                                                                                else{
                                                                                    vd = 0;
                                                                                }
                                                                            }
                                                                            // Exclusion and restriction run after the radius
                                                                            // test and can only clear vd. A type that is not
                                                                            // numeric throws and ends the whole run through the
                                                                            // worker's outer catch.
                                                                            int rdtype = Integer.parseInt(dtype);
                                                                            if(excluded == 1 && elist.contains(rdtype)){
                                                                                vd = 0;
                                                                            }
                                                                            if(restricted == 1 && !blist.contains(rdtype)){
                                                                                vd = 0;
                                                                            }
                                                                            // Only records by the target user (any user for
                                                                            // #global) with action 0 or 1 are touched. A
                                                                            // rollback flips rb from 0 to 1 and a restore flips
                                                                            // it from 1 to 0. A record already in the target
                                                                            // state builds no query and stays out of the list,
                                                                            // so repeating a rollback changes nothing.
                                                                            if((dplayer.equalsIgnoreCase(rollbackuser2) || rollbackuser2.equals("#global")) && vd == 1 && daction < 2){
                                                                                String query = "";
                                                                                if(action == 0){
                                                                                    if(drb == 0){
                                                                                        query = "UPDATE " + prefix + "blocks SET rb='1' WHERE id='" + id + "'";
                                                                                    }
                                                                                }
                                                                                else if(drb == 1){
                                                                                    query = "UPDATE " + prefix + "blocks SET rb='0' WHERE id='" + id + "'";
                                                                                }
                                                                                int wlength = query.length();
                                                                                if(wlength > 0){
                                                                                    PreparedStatement preparedStmt = connection.prepareStatement(query);
                                                                                    preparedStmt.execute();
                                                                                    preparedStmt.close();
                                                                                    // The collected line follows the block-file field
                                                                                    // order time,user,bcords,type,data,action,rb,wid.
                                                                                    // The apply step can therefore parse MySQL rows and
                                                                                    // file records the same way.
                                                                                    String line = time + "," + dplayer + "," + blockcords + "," + dtype + "," + ddata + "," + daction + "," + drb + "," + dwid;
                                                                                    rdata.add(line);
                                                                                }
                                                                            }
                                                                        }
                                                                        results.close();
                                                                        stat.close();
                                                                    }
                                                                }
                                                                else{
                                                                    // Block files use the same backward fixed-width read
                                                                    // as profile files. Records come newest first, and
                                                                    // every record's width is taken from the first line.
                                                                    RandomAccessFile bfile = new RandomAccessFile(blockfile, "rw");
                                                                    bfile.seek(0);
                                                                    long bc = bfile.length();
                                                                    if(bc > 0){
                                                                        String firstline = bfile.readLine();
                                                                        int blinelength = firstline.length();
                                                                        while (bc > 0) {
                                                                            scan++;
                                                                            bc = bc - (blinelength+1);
                                                                            bfile.seek(bc);
                                                                            String line = bfile.readLine();
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim();
                                                                            String dplayer = data[1];
                                                                            String blockcords = data[2];
                                                                            String dtype = data[3];
                                                                            String ddata = data[4];
                                                                            int daction = Integer.parseInt(data[5]);
                                                                            int drb = Integer.parseInt(data[6]);
                                                                            String dwid = data[7].trim();
                                                                            int vd = 1;
                                                                            if(radius > -1){
                                                                                String world = worlds_hash2.get(Integer.parseInt(dwid));
                                                                                String[] datacords = blockcords.split("\\.");
                                                                                int dx = Integer.parseInt(datacords[0]);
                                                                                int dz = Integer.parseInt(datacords[2]);
                                                                                double dist = Math.sqrt(Math.pow(dx - p_x, 2) + Math.pow(dz - p_z, 2));
                                                                                if(world.equals(player2.getWorld().getName()) && dist <= radius){
                                                                                    vd = 1;
                                                                                }
                                                                                else{
                                                                                    vd = 0;
                                                                                }
                                                                            }
                                                                            int rdtype = Integer.parseInt(dtype);
                                                                            if(excluded == 1 && elist.contains(rdtype)){
                                                                                vd = 0;
                                                                            }
                                                                            if(restricted == 1 && !blist.contains(rdtype)){
                                                                                vd = 0;
                                                                            }
                                                                            // The age check comes after the filters but before
                                                                            // any write, so the first record older than stime
                                                                            // ends this chunk. A record stamped exactly at stime
                                                                            // is still handled.
                                                                            if(Integer.parseInt(time) < stime){
                                                                                break;
                                                                            }
                                                                            if((dplayer.equalsIgnoreCase(rollbackuser2) || rollbackuser2.equals("#global")) && vd == 1 && daction < 2){
                                                                                int wlength = 0;
                                                                                String write = "";
                                                                                // The replacement record differs from the stored one
                                                                                // only in the rb field, and it ends with a comma.
                                                                                if(action == 0){
                                                                                    if(drb == 0){
                                                                                        write = time + "," + dplayer + "," + blockcords + "," + dtype + "," + ddata + "," + daction + ",1," + dwid + ",";
                                                                                    }
                                                                                }
                                                                                else if(drb == 1){
                                                                                    write = time + "," + dplayer + "," + blockcords + "," + dtype + "," + ddata + "," + daction + ",0," + dwid + ",";
                                                                                }
                                                                                wlength = write.length();
                                                                                if(wlength > 0){
                                                                                    // The record is padded with spaces to 66 characters,
                                                                                    // followed by a newline, and written over the stored
                                                                                    // record at offset bc. This in-place overwrite keeps
                                                                                    // records aligned only while stored block records
                                                                                    // are 66 characters wide, the width the backward
                                                                                    // reader takes from the first line.
                                                                                    while(wlength < 66){
                                                                                        write = write + " ";
                                                                                        wlength = write.length();
                                                                                    }
                                                                                    write = write + "\n";
                                                                                    bfile.seek(bc);
                                                                                    bfile.write(write.getBytes());
                                                                                    // The original line, with its old rb value, is
                                                                                    // queued, because the apply step never reads the rb
                                                                                    // field.
                                                                                    rdata.add(line);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    bfile.close();
                                                                }
                                                                // Saves the new scan total, carries count over and
                                                                // keeps the done flag at 0 before the main-thread
                                                                // task is queued.
                                                                rollback_hash.put(player2.getName(), new int[]{scan, count, 0});

                                                                // Records were collected newest first; a rollback
                                                                // applies them in that order and a restore in
                                                                // reverse. Example: a user places a block at t=10
                                                                // and breaks it at t=20. Rollback handles the break
                                                                // first (block put back), then the placement (air),
                                                                // ending in the state before t=10. Restore handles
                                                                // the placement (block set), then the break (air),
                                                                // ending in the state after t=20.
                                                                if(action == 1){
                                                                    Collections.reverse(rdata);
                                                                }
                                                                final List<String> brdata = rdata;
                                                                // Block changes must happen on the server's main
                                                                // thread, so each chunk's list goes to a sync task
                                                                // with no delay. The worker waits below until that
                                                                // task sets the done flag before it scans the next
                                                                // chunk.
                                                                getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                                                    public void run() {
                                                                        for(String rd : brdata){
                                                                            try{
                                                                                int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                                                                int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                                                int scan = rollback_hash_data[0];
                                                                                int count = rollback_hash_data[1];
                                                                                String[] data = rd.split(",");
                                                                                String time = data[0].trim();
                                                                                String dplayer = data[1].trim();
                                                                                String blockcords = data[2];
                                                                                String dtype = data[3];
                                                                                String ddata = data[4];
                                                                                int daction = Integer.parseInt(data[5]);
                                                                                String dwid = data[7].trim();
                                                                                int type = Integer.parseInt(dtype);
                                                                                // Choosing the block to set: a rollback turns
                                                                                // placements (action 1) into air and puts removed
                                                                                // blocks (action 0) back with their stored type. A
                                                                                // restore turns removals into air and places placed
                                                                                // blocks again.
                                                                                if(action == 0){
                                                                                    if(daction == 1){
                                                                                        type = 0;
                                                                                    }
                                                                                }
                                                                                else if(daction == 0){
                                                                                    type = 0;
                                                                                }
                                                                                String world = worlds_hash2.get(Integer.parseInt(dwid));
                                                                                String[] datacords = blockcords.split("\\.");
                                                                                int dx = Integer.parseInt(datacords[0]);
                                                                                int dy = Integer.parseInt(datacords[1]);
                                                                                int dz = Integer.parseInt(datacords[2]);
                                                                                Block rblock = getServer().getWorld(world).getBlockAt(dx, dy, dz);
                                                                                if(!getServer().getWorld(world).isChunkLoaded(rblock.getChunk())){
                                                                                    getServer().getWorld(world).loadChunk(rblock.getChunk());
                                                                                }
                                                                                // Non-air types are set with physics on, except type
                                                                                // 46, which is set without physics. Type 90 is
                                                                                // skipped entirely when portals is nonzero. The byte
                                                                                // cast keeps the low 8 bits of the stored data
                                                                                // value.
                                                                                if(type != 0){
                                                                                    if (type == 46) {
                                                                                        rblock.setTypeIdAndData(type, (byte) Integer.parseInt(ddata), false);
                                                                                    }
                                                                                    else if (portals != 0 && type == 90) {
                                                                                        // portals are left as they are
                                                                                    }
                                                                                    else {
                                                                                        rblock.setTypeIdAndData(type, (byte) Integer.parseInt(ddata), true);
                                                                                    }
                                                                                }
                                                                                else if(action != 0 || daction != 0){
                                                                                    rblock.setTypeIdAndData(type, (byte) Integer.parseInt(ddata), false);
                                                                                }
                                                                                // Each non-air block set here is recorded in
                                                                                // lookup_cache as [now, user, type] under
                                                                                // "x.y.z.worldid". It stays there for about 30
                                                                                // seconds, until the expiry thread drops it.
                                                                                if(type > 0 && dplayer.length() > 0){
                                                                                    lookup_cache.put(dx + "." + dy + "." + dz + "." + dwid, new String[]{ Integer.toString(unixtimestamp), dplayer, Integer.toString(type) });
                                                                                }
                                                                                if(type == 63 || type == 68){ // if sign, run extra code for sign block
                                                                                    try {
                                                                                        // The cast throws if the block state is not a Sign.
                                                                                        // That exception, like any failure in this sign
                                                                                        // block, only leaves the sign text as it is.
                                                                                        Sign sign = (Sign) rblock.getState();
                                                                                        // Sign records are kept per chunk, under the same
                                                                                        // "cx.cz" key as the block file being processed.
                                                                                        String signfile = "plugins/CoreData/s/" + cords + ".dat";
                                                                                        if(use_mysql == 1){
                                                                                            Connection connection = CoreProtectionConfig.connect(1);
                                                                                            if (connection != null) {
                                                                                                Statement stat = connection.createStatement();
                                                                                                String selectQuery = "";
                                                                                                String[] bxz = cords.split("\\.");
                                                                                                int bx = Integer.parseInt(bxz[0]);
                                                                                                int bz = Integer.parseInt(bxz[1]);
                                                                                                // Rollback takes the newest sign row older than the
                                                                                                // block record's time; restore takes the oldest row
                                                                                                // at or after it. The first row matching the block's
                                                                                                // coordinates and world id is applied, and the scan
                                                                                                // stops there.
                                                                                                if(action == 0){
                                                                                                    selectQuery = "SELECT * FROM " + prefix + "signs WHERE cx = '" + bx + "' AND cz = '" + bz + "' AND time < '" + Integer.parseInt(time) + "' ORDER BY id DESC";
                                                                                                }
                                                                                                else{
                                                                                                    selectQuery = "SELECT * FROM " + prefix + "signs WHERE cx = '" + bx + "' AND cz = '" + bz + "' AND time >= '" + Integer.parseInt(time) + "' ORDER BY id ASC";
                                                                                                }
                                                                                                ResultSet results = stat.executeQuery(selectQuery);
                                                                                                while (results.next()) {
                                                                                                    String signblockcords = results.getString("bcords");
                                                                                                    String[] signdatacords = signblockcords.split("\\.");
                                                                                                    int sdx = Integer.parseInt(signdatacords[0]);
                                                                                                    int sdy = Integer.parseInt(signdatacords[1]);
                                                                                                    int sdz = Integer.parseInt(signdatacords[2]);
                                                                                                    // Commas in sign text are stored as #c, because
                                                                                                    // commas separate the fields of sign records, and
                                                                                                    // they are turned back into commas here.
                                                                                                    String line1 = results.getString("line1").replaceAll("\\#c", ",");
                                                                                                    String line2 = results.getString("line2").replaceAll("\\#c", ",");
                                                                                                    String line3 = results.getString("line3").replaceAll("\\#c", ",");
                                                                                                    String line4 = results.getString("line4").replaceAll("\\#c", ",");
                                                                                                    String signwid = results.getString("wid");
                                                                                                    if(sdx == dx && sdy == dy && sdz == dz && signwid.equals(dwid)){
                                                                                                        sign.setLine(0, line1);
                                                                                                        sign.setLine(1, line2);
                                                                                                        sign.setLine(2, line3);
                                                                                                        sign.setLine(3, line4);
                                                                                                        sign.update();
                                                                                                        break;
                                                                                                    }
                                                                                                }
                                                                                                results.close();
                                                                                                stat.close();
                                                                                            }
                                                                                        }
                                                                                        else{
                                                                                            boolean exists = (new File(signfile)).exists();
                                                                                            if(exists){
                                                                                                // Sign files are read backwards in fixed slots of
                                                                                                // 117 characters plus a newline, newest first. Field
                                                                                                // 2 is bcords, fields 3 to 6 are the four text
                                                                                                // lines, and field 7 is the world id.
                                                                                                RandomAccessFile sfile = new RandomAccessFile(signfile, "rw");
                                                                                                sfile.seek(0);
                                                                                                int slinelength = 117;
                                                                                                long cs = sfile.length();
                                                                                                while (cs > 0) {
                                                                                                    cs = cs - (slinelength + 1);
                                                                                                    sfile.seek(cs);
                                                                                                    String signline = sfile.readLine();
                                                                                                    String[] signdata = signline.split(",");
                                                                                                    int signtime = Integer.parseInt(signdata[0].trim());
                                                                                                    String signblockcords = signdata[2];
                                                                                                    String[] signdatacords = signblockcords.split("\\.");
                                                                                                    int sdx = Integer.parseInt(signdatacords[0]);
                                                                                                    int sdy = Integer.parseInt(signdatacords[1]);
                                                                                                    int sdz = Integer.parseInt(signdatacords[2]);
                                                                                                    String line1 = signdata[3].replaceAll("\\#c", ",");
                                                                                                    String line2 = signdata[4].replaceAll("\\#c", ",");
                                                                                                    String line3 = signdata[5].replaceAll("\\#c", ",");
                                                                                                    String line4 = signdata[6].replaceAll("\\#c", ",");
                                                                                                    String signwid = signdata[7].trim();
                                                                                                    // Walking from newest to oldest, a rollback applies
                                                                                                    // the first matching sign record older than the
                                                                                                    // block record and stops.
                                                                                                    if(action == 0){
                                                                                                        if(sdx == dx && sdy == dy && sdz == dz && signwid.equals(dwid) && signtime < Integer.parseInt(time)){
                                                                                                            sign.setLine(0, line1);
                                                                                                            sign.setLine(1, line2);
                                                                                                            sign.setLine(2, line3);
                                                                                                            sign.setLine(3, line4);
                                                                                                            sign.update();
                                                                                                            break;
                                                                                                        }
                                                                                                    }
                                                                                                    else{
                                                                                                        if(sdx == dx && sdy == dy && sdz == dz && signwid.equals(dwid) && signtime >= Integer.parseInt(time)){
                                                                                                            sign.setLine(0, line1);
                                                                                                            sign.setLine(1, line2);
                                                                                                            sign.setLine(2, line3);
                                                                                                            sign.setLine(3, line4);
                                                                                                            sign.update();
                                                                                                        }
                                                                                                        else if (signtime < Integer.parseInt(time)){
                                                                                                            break;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                sfile.close();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    catch (Exception e) {
                                                                                        // do nothing
                                                                                    }
                                                                                }
                                                                                // count grows once for every record that reaches
                                                                                // this point, including a skipped portal or an air
                                                                                // record that changed nothing.
                                                                                count++;
                                                                                rollback_hash.put(player2.getName(), new int[]{scan, count, 0});
                                                                            }
                                                                            catch(Exception e){
                                                                                // a record that cannot be set, such as one in a world that the server no longer has, is skipped
                                                                            }
                                                                        }
                                                                        int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                                        int scan = rollback_hash_data[0];
                                                                        int count = rollback_hash_data[1];
                                                                        // mark this chunk as finished for the waiting rollback thread
                                                                        rollback_hash.put(player2.getName(), new int[]{scan, count, 1});
                                                                    }
                                                                }, 0L);
                                                            }
                                                            else{
                                                                // No block file for this chunk, so the done flag is
                                                                // set at once and the wait loop below ends without a
                                                                // main-thread task.
                                                                int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                                int scan = rollback_hash_data[0];
                                                                int count = rollback_hash_data[1];
                                                                rollback_hash.put(player2.getName(), new int[]{scan, count, 1});
                                                            }
                                                            // Waits for the main-thread task to mark the chunk
                                                            // done. While count is still rising it sleeps 100 ms
                                                            // between checks, otherwise 5 ms. The loop has no
                                                            // timeout and ends only when index 2 becomes 1.
                                                            int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                            int c1 = rollback_hash_data[1];
                                                            int c2 = c1;
                                                            int next = rollback_hash_data[2];
                                                            while(next == 0){
                                                                if(c2 > c1){
                                                                    Thread.sleep(100);
                                                                    c1 = c2;
                                                                }
                                                                else{
                                                                    Thread.sleep(5);
                                                                }
                                                                rollback_hash_data = rollback_hash.get(player2.getName());
                                                                c2 = rollback_hash_data[1];
                                                                next = rollback_hash_data[2];
                                                            }
                                                            rollback_hash_data = rollback_hash.get(player2.getName());
                                                            int scan = rollback_hash_data[0];
                                                            int count = rollback_hash_data[1];
                                                            // Clears the done flag so the next chunk waits for
                                                            // its own task.
                                                            rollback_hash.put(player2.getName(), new int[]{scan, count, 0});
                                                            if(noisy2 == 1){
                                                                if(use_mysql == 1){
                                                                    player2.sendMessage("§d[CoreProtect] Scanned " + file + "/" + blocks.size() + " chunk(s).");
                                                                }
                                                                else{
                                                                    player2.sendMessage("§d[CoreProtect] Scanned " + file + "/" + blocks.size() + " file(s).");
                                                                }
                                                            }
                                                        }
                                                        // Final totals are read from rollback_hash after the
                                                        // last chunk. seconds is the worker's wall time in
                                                        // whole seconds.
                                                        int[] rollback_hash_data = rollback_hash.get(player2.getName());
                                                        int scan = rollback_hash_data[0];
                                                        int count = rollback_hash_data[1];
                                                        int time2 = (int) (System.currentTimeMillis() / 1000L);
                                                        int seconds = time2 - time1;
                                                        player2.sendMessage("----------");
                                                        if(action == 1){
                                                            player2.sendMessage("§d[CoreProtect] Restore completed for \"" + rollbackuser2 + "\".");
                                                        }
                                                        else if(action == 0){
                                                            player2.sendMessage("§d[CoreProtect] Rollback completed for \"" + rollbackuser2 + "\".");
                                                        }
                                                        if(radius > -1){
                                                            player2.sendMessage("§d[CoreProtect] Radius: " + radius + " blocks.");
                                                        }
                                                        // rtime is the readable span built during parsing,
                                                        // which already starts with its own space.
                                                        player2.sendMessage("§d[CoreProtect] Rolled back" + rtime + ".");
                                                        // Both lists print numeric ids, even for blocks
                                                        // given by name, because parsing already turned
                                                        // names into ids.
                                                        if(restricted == 1){
                                                            String r = "";
                                                            int rc = 0;
                                                            for(int rt : blist){
                                                                if(rc == 0){
                                                                    r = rt + "";
                                                                }
                                                                else{
                                                                    r = r + ", " + rt;
                                                                }
                                                                rc++;
                                                            }
                                                            player2.sendMessage("§d[CoreProtect] Limited to block types: " + r + ".");
                                                        }
                                                        if(excluded == 1){
                                                            String e = "";
                                                            int ec = 0;
                                                            for(int et : elist){
                                                                if(ec == 0){
                                                                    e = et + "";
                                                                }
                                                                else{
                                                                    e = e + ", " + et;
                                                                }
                                                                ec++;
                                                            }
                                                            player2.sendMessage("§d[CoreProtect] Excluded block types: " + e + ".");
                                                        }
                                                        player2.sendMessage("§d[CoreProtect] " + count + " blocks changed.");
                                                        if(noisy2 == 1){
                                                            if(use_mysql == 1){
                                                                player2.sendMessage("§d[CoreProtect] Scanned " + file + " chunk(s).");
                                                            }
                                                            else{
                                                                player2.sendMessage("§d[CoreProtect] Scanned " + file + " file(s).");
                                                            }
                                                            player2.sendMessage("§d[CoreProtect] Scanned " + scan + " rows(s).");
                                                            player2.sendMessage("§d[CoreProtect] Time taken: " + seconds + " second(s).");
                                                        }
                                                        player2.sendMessage("----------");
                                                        in_progress = 0;
                                                    }
                                                    catch(Exception e){
                                                        System.out.println("Fatal error while attempting rollback.");
                                                        System.err.println(e.getMessage());
                                                        in_progress = 0;
                                                    }
                                                }
                                            };
                                            Thread t = new Thread(r);
                                            t.start();
                                        }
                                        else{
                                            player.sendMessage("§cДругой откат или востановление уже выполняется.");
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // Failures while setting up the run, before the worker thread
                                    // exists, are only logged to the console.
                                    System.err.println("В откате есть исключения!");
                                    System.err.println(e.getMessage());
                                }
                            }
                            else{
                                player.sendMessage("§cУкажите время для отката.");
                            }
                        }
                        else{
                            player.sendMessage("§cВы не указали радиус отката.");
                        }
                    }
                    else{
                        player.sendMessage("§cУ Вас нет прав для использования этой команды.");
                    }
                }
                else if (corecommand.equals("help")) {
                    // Without a topic, help lists the subcommands. A topic argument prints that
                    // subcommand's syntax, and an unknown topic prints a not-found line under the
                    // header.
                    if(permission){
                        if (resultc > 1) {
                            String helpcommand = args[1].toLowerCase();
                            player.sendMessage("§d--------------- §fCoreProtect Help §d---------------");
                            if (helpcommand.equals("help")) {
                                player.sendMessage("§f/co help §dПоказывает список всех команд.");
                            }
                            else if (helpcommand.equals("inspect")) {
                                player.sendMessage("§dС включеным режимом инспектора Вы можете:");
                                player.sendMessage("*Ударьте левым кликом для того, чтобы узнать кто поставил этот блок.");
                                player.sendMessage("*Ударьте левым кликом для того, чтобы увидеть что здесь было удалено.");
                                player.sendMessage("* Установите блок, чтобы увидеть какой блок был удален с него.");
                                player.sendMessage("* Установите блок в жидком виде, чтобы увидеть кто поставил его.");
                                player.sendMessage("* Щелкните правой кнопкой мыши по двери, сундуку и т.д., чтобы узнать, кто последний использовал его.");
                            }
                            else if (helpcommand.equals("rollback")) {
                                player.sendMessage("§d/co rollback u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                                player.sendMessage("* §du:<user> §f- Укажите пользователя для отката.");
                                player.sendMessage("* §dt:<time> §f- Задайте количество времени для отката.");
                                player.sendMessage("* §db:<blocks> §f- Ограничить откат к определенным видам блока.");
                                player.sendMessage("* §de:<exclude> §f- Исключить некоторые типы блоков из отката.");
                                player.sendMessage("* §dr:<radius> §f- Укажите радиус области ограничивающий откат.");
                            }
                            else if (helpcommand.equals("restore")) {
                                player.sendMessage("§d/co restore u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                                player.sendMessage("* §du:<user> §f- Напомните пользователю востановить.");
                                player.sendMessage("* §dt:<time> §f- Задайте количество времени для восстановления.");
                                player.sendMessage("* §db:<blocks> §f- Ограничить востановление некоторых типов блоков.");
                                player.sendMessage("* §de:<exclude> §f- Исключить право востановления определенного блока.");
                                player.sendMessage("* §dr:<radius> §f- Укажите радиус области для ограничения восстановления.");
                            }
                            else if (helpcommand.equals("purge")) {
                                player.sendMessage("§d/co purge <months>");
                                player.sendMessage("* Удаление данных о блоке, старше # месяцев.");
                            }
                            else if (helpcommand.equals("версия") || helpcommand.equals("version")) {
                                player.sendMessage("§d/co version - §fПоказывает текущую версию CoreProtect.");
                            }
                            else{
                                player.sendMessage("§cИнформация о команде \"§f/co " + helpcommand + "§c\" не найдено.");
                            }
                        }
                        else {
                            player.sendMessage("§d--------------- §fCoreProtect Help §d---------------");
                            player.sendMessage("§d/co help §e<command> §fОткрыть больше информации о этой команде.");
                            player.sendMessage("§d/co §einspect §fВключает режим инспектора (on или off) .");
                            player.sendMessage("§d/co §erollback §d<params> §fОткат блока по времени.");
                            player.sendMessage("§d/co §erestore §d<params> §fВостановить данные о блоках.");
                            player.sendMessage("§d/co §epurge §d<months> §fУдалить данные  старых блоков.");
                            player.sendMessage("§d/co §eversion §fПоказывает текущую версию плагина.");
                        }
                    }
                    else{
                        player.sendMessage("§cУ Вас нет прав для использования этой команды.");
                    }
                }
                else if (corecommand.equals("purge")) {
                    int live = 1;
                    if (live == 1) {
                        if(permission){
                            if(resultc > 1){
                                // Only the digits of the month count are kept, so 3mo and 3 both
                                // give 3. Zero or no digits prints the usage line.
                                String months = args[1];
                                months = months.replaceAll("[^0-9]", "");
                                if(months.length() > 0){
                                    int mo = Integer.parseInt(months);
                                    if(mo > 0){
                                        // A month counts as 30 days, so 2 months is 2 * 30 * 86400
                                        // = 5,184,000 seconds. Records older than now minus that
                                        // are deleted.
                                        final int ms = mo * 30 * 24 * 60 * 60;
                                        player.sendMessage("§d[CoreProtect] Чистка данных началась. Это может занять некоторое время.");
                                        player.sendMessage("§d[CoreProtect] Не перезапускайте сервер пока не закончу.");
                                        final Player player2 = player;
                                        Runnable r = new Runnable(){
                                            public void run(){
                                                try{
                                                    int timestamp = (int) (System.currentTimeMillis() / 1000L);
                                                    int ptime = timestamp - ms;
                                                    long removed = 0;
                                                    // MySQL purge deletes from players, signs and blocks
                                                    // in that order, adding each statement's update
                                                    // count to removed. A null connection skips all
                                                    // three deletes but still reports success with 0
                                                    // rows.
                                                    if(use_mysql == 1){
                                                        Connection connection = CoreProtectionConfig.connect(0);
                                                        if (connection != null) {
                                                            String query = "DELETE FROM " + prefix + "players WHERE time < '" + ptime + "'";
                                                            PreparedStatement preparedStmt = connection.prepareStatement(query);
                                                            preparedStmt.execute();
                                                            removed += preparedStmt.getUpdateCount();
                                                            preparedStmt.close();
                                                            player2.sendMessage("§d[CoreProtect] Player data purged.");
                                                            player2.sendMessage("§d[CoreProtect] Now purging sign data...");
                                                            query = "DELETE FROM " + prefix + "signs WHERE time < '" + ptime + "'";
                                                            preparedStmt = connection.prepareStatement(query);
                                                            preparedStmt.execute();
                                                            removed += preparedStmt.getUpdateCount();
                                                            preparedStmt.close();
                                                            player2.sendMessage("§d[CoreProtect] Sign data purged.");
                                                            player2.sendMessage("§d[CoreProtect] Now purging block data...");
                                                            query = "DELETE FROM " + prefix + "blocks WHERE time < '" + ptime + "'";
                                                            preparedStmt = connection.prepareStatement(query);
                                                            preparedStmt.execute();
                                                            removed += preparedStmt.getUpdateCount();
                                                            preparedStmt.close();
                                                        }
                                                    }
                                                    else{
                                                        // File purge runs three stages in order: player
                                                        // profiles, sign files and block files. Each stage
                                                        // adds up to about 33 to the reported percentage.
                                                        int percent = 0;
                                                        int stage_percent = 0;
                                                        File dir2 = new File("plugins/CoreData/p");
                                                        String[] children2 = dir2.list();
                                                        if (children2 != null) {
                                                            for (int i=0; i < children2.length; i++) {
                                                                String filename = children2[i];
                                                                // Names starting with a dot, and names without .dat,
                                                                // are skipped.
                                                                if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                    String tmp = filename.replaceAll(".dat", ".tmp");
                                                                    List<String> writedata = new ArrayList<String>();
                                                                    RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/p/" + filename, "r");
                                                                    datfile.seek(0);
                                                                    // l is the file's record count from its length and
                                                                    // the first line's width; s counts the records kept.
                                                                    // Reading from the end keeps records until the first
                                                                    // one older than ptime. With 10 records of which the
                                                                    // newest 4 are recent, s = 4 and 6 rows count as
                                                                    // removed. This matches an age cut-off only while
                                                                    // records are stored in time order.
                                                                    long c = datfile.length();
                                                                    long l = 0;
                                                                    int s = 0;
                                                                    if(c > 0){
                                                                        String firstline = datfile.readLine();
                                                                        int linelength = firstline.length();
                                                                        if(l == 0){
                                                                            l = c / (linelength+1);
                                                                        }
                                                                        while (c > 0) {
                                                                            c = c - (linelength + 1);
                                                                            datfile.seek(c);
                                                                            String line = datfile.readLine();
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim();
                                                                            if(Integer.valueOf(time) < ptime){
                                                                                break;
                                                                            }
                                                                            writedata.add(line);
                                                                            s++;
                                                                        }
                                                                    }
                                                                    datfile.close();
                                                                    removed += (l - s);
                                                                    // Kept records were gathered newest first, so
                                                                    // reversing restores file order. They are written
                                                                    // unchanged, so their width is kept, to a .tmp file
                                                                    // that is then renamed over the .dat.
                                                                    Collections.reverse(writedata);
                                                                    RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/p/" + tmp, "rw");
                                                                    wfile.setLength(0);
                                                                    for(String w : writedata){
                                                                        w = w + "\n";
                                                                        wfile.seek(wfile.length());
                                                                        wfile.write(w.getBytes());
                                                                    }
                                                                    wfile.close();
                                                                    writedata.clear();
                                                                    File oldf = new File("plugins/CoreData/p/" + filename);
                                                                    File newf = new File("plugins/CoreData/p/" + tmp);
                                                                    newf.renameTo(oldf);
                                                                }
                                                                // Stage progress is p = floor(i / n * 100) / 3, so
                                                                // file 5 of 10 gives 50 / 3 = 16. Only increases are
                                                                // added to percent, and a message goes out each time
                                                                // it grows.
                                                                int p = (int) Math.floor(((double) i/children2.length)*100) / 3;
                                                                if(p > stage_percent){
                                                                    percent += (p - stage_percent);
                                                                    stage_percent = p;
                                                                    player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                                }
                                                            }
                                                        }
                                                        // The sign stage starts counting at 33, and the
                                                        // block stage below starts at 66.
                                                        percent = 33;
                                                        stage_percent = 0;
                                                        File dir3 = new File("plugins/CoreData/s");
                                                        String[] children3 = dir3.list();
                                                        if (children3 != null) {
                                                            for (int i=0; i < children3.length; i++) {
                                                                String filename = children3[i];
                                                                if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                    String tmp = filename.replaceAll(".dat", ".tmp");
                                                                    List<String> writedata = new ArrayList<String>();
                                                                    RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/s/" + filename, "r");
                                                                    datfile.seek(0);
                                                                    long c = datfile.length();
                                                                    long l = 0;
                                                                    int s = 0;
                                                                    if(c > 0){
                                                                        // Sign files use the fixed 117-character width
                                                                        // instead of measuring the first line.
                                                                        int linelength = 117;
                                                                        if(l == 0){
                                                                            l = c / (linelength+1);
                                                                        }
                                                                        while (c > 0) {
                                                                            c = c - (linelength + 1);
                                                                            datfile.seek(c);
                                                                            String line = datfile.readLine();
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim();
                                                                            if(Integer.valueOf(time) < ptime){
                                                                                break;
                                                                            }
                                                                            writedata.add(line);
                                                                            s++;
                                                                        }
                                                                    }
                                                                    datfile.close();
                                                                    removed += (l - s);
                                                                    Collections.reverse(writedata);
                                                                    RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/s/" + tmp, "rw");
                                                                    wfile.setLength(0);
                                                                    for(String w : writedata){
                                                                        w = w + "\n";
                                                                        wfile.seek(wfile.length());
                                                                        wfile.write(w.getBytes());
                                                                    }
                                                                    wfile.close();
                                                                    writedata.clear();
                                                                    File oldf = new File("plugins/CoreData/s/" + filename);
                                                                    File newf = new File("plugins/CoreData/s/" + tmp);
                                                                    newf.renameTo(oldf);
                                                                }
                                                                int p = (int) Math.floor(((double) i/children3.length)*100) / 3;
                                                                if(p > stage_percent){
                                                                    percent += (p - stage_percent);
                                                                    stage_percent = p;
                                                                    player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                                }
                                                            }
                                                        }
                                                        percent = 66;
                                                        stage_percent = 0;
                                                        File dir = new File("plugins/CoreData/b");
                                                        String[] children = dir.list();
                                                        if (children != null) {
                                                            for (int i=0; i < children.length; i++) {
                                                                String filename = children[i];
                                                                if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                    String tmp = filename.replaceAll(".dat", ".tmp");
                                                                    String cords = filename.replaceAll(".dat", "");
                                                                    List<String> writedata = new ArrayList<String>();
                                                                    // The chunk is locked with
                                                                    // CoreProtectionFunctions.lock_file for the rewrite.
                                                                    // The finally block sets its file_lock entry back to
                                                                    // false even when reading or writing throws.
                                                                    CoreProtectionFunctions.lock_file(cords);
                                                                    try{
                                                                        RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/b/" + filename, "r");
                                                                        datfile.seek(0);
                                                                        long c = datfile.length();
                                                                        long l = 0;
                                                                        int s = 0;
                                                                        if(c > 0){
                                                                            String firstline = datfile.readLine();
                                                                            int linelength = firstline.length();
                                                                            if(l == 0){
                                                                                l = c / (linelength+1);
                                                                            }
                                                                            while (c > 0) {
                                                                                c = c - (linelength + 1);
                                                                                datfile.seek(c);
                                                                                String line = datfile.readLine();
                                                                                String[] data = line.split(",");
                                                                                String time = data[0].trim();
                                                                                if(Integer.valueOf(time) < ptime){
                                                                                    break;
                                                                                }
                                                                                writedata.add(line);
                                                                                s++;
                                                                            }
                                                                        }
                                                                        datfile.close();
                                                                        removed += (l - s);
                                                                        Collections.reverse(writedata);
                                                                        RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/b/" + tmp, "rw");
                                                                        wfile.setLength(0);
                                                                        for(String w : writedata){
                                                                            w = w + "\n";
                                                                            wfile.seek(wfile.length());
                                                                            wfile.write(w.getBytes());
                                                                        }
                                                                        wfile.close();
                                                                        writedata.clear();
                                                                        File oldf = new File("plugins/CoreData/b/" + filename);
                                                                        File newf = new File("plugins/CoreData/b/" + tmp);
                                                                        newf.renameTo(oldf);
                                                                    }
                                                                    finally{
                                                                        file_lock.put(cords, false);
                                                                    }
                                                                }
                                                                int p = (int) Math.floor(((double) i/children.length)*100) / 3;
                                                                if(p > stage_percent){
                                                                    percent += (p - stage_percent);
                                                                    stage_percent = p;
                                                                    player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                                }
                                                            }
                                                        }
                                                    }
                                                    player2.sendMessage("§d[CoreProtect] Data purge successful.");
                                                    player2.sendMessage("§d[CoreProtect] " + removed + " rows of data deleted.");
                                                }
                                                catch (Exception e) {
                                                    // Any failure ends the purge with only the exception
                                                    // message on the console. The player gets no
                                                    // completion line, and files already rewritten stay
                                                    // rewritten.
                                                    System.err.println(e.getMessage());
                                                }
                                            }
                                        };
                                        Thread t = new Thread(r);
                                        t.start();
                                    }
                                    else{
                                        player.sendMessage("§cПожалуйста используйте \"/co purge <months>\".");
                                    }
                                }
                                else{
                                    player.sendMessage("§cПожалуйста используйте \"/co purge <months>\".");
                                }
                            }
                            else{
                                player.sendMessage("§cПожалуйста используйте \"/co purge <months>\".");
                            }
                        }
                        else{
                            player.sendMessage("§cУ Вас нет прав для использования этой команды.");
                        }
                    }
                }
                else if (corecommand.equals("inspect") || corecommand.equals("i")) {
                    if(permission){
                        // A player with no entry counts as off, so the first use turns inspect
                        // mode on.
                        if(inspecting.get(player.getName()) == null){
                            inspecting.put(player.getName(), false);
                        }
                        if(!inspecting.get(player.getName())){
                            player.sendMessage("§d[CoreProtect] Режим инспектора включен.");
                            inspecting.put(player.getName(), true);
                        }
                        else{
                            player.sendMessage("§d[CoreProtect] Режим инспектора выключен.");
                            inspecting.put(player.getName(), false);
                        }
                    }
                    else{
                        player.sendMessage("§cУ Вас нет прав для использования этой команды.");
                    }
                }
                else if (corecommand.equals("версия") || corecommand.equals("version")) {
                    // No permission check here. The reply gives the plugin version and which
                    // storage mode is active.
                    PluginDescriptionFile pdfFile = this.getDescription();
                    player.sendMessage("§d[CoreProtect] §fУправление CoreProtect v" + pdfFile.getVersion() + ".");
                    if(use_mysql == 1){
                        player.sendMessage("§d[CoreProtect] §fИспользуйте MySQL для  для хранения данных.");
                    }
                    else{
                        player.sendMessage("§d[CoreProtect] §fИспользуется файл БД для хранения.");
                    }
                    player.sendMessage("§d[CoreProtect] §fWebsite: http://plugins.example.");
                }
            }
            else {
                // Reached when no subcommand was given at all.
                player.sendMessage("§cПожалуйста используйте \"/core <parameters>\".");
            }
            // Every handled command name returns true, refusals included, so Bukkit never adds its
            // own usage text for them.
            return true;
        }
        else{
            return false;
        }
	}
}
