/*
 * Loads plugins/CoreData/config.yml into CoreProtection's static fields by reflection, builds the
 * block name and id maps, and, for MySQL storage, opens the logging connection and creates the
 * players, blocks and signs tables. connect reads host, port and credentials from those same
 * fields, so it uses the file's values only after init has run. It caches three connections on
 * CoreProtection and reopens each one once it is closed. checkUpdates reads one line from
 * update_url and prints a notice when that line differs from the running version.
 */
package com.syrelix.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public class CoreProtectionConfig {

	/**
	 * This is not a CoreProtection field, so it is handled apart from keys when the file is
	 * written and when it is read.
	 */
	static String update_url = "http://plugins.example/version";

	// The settings of config.yml: the static fields of CoreProtection of these names, then update_url
	static List<String> keys = Arrays.asList("debug", "natural_block_break", "player_block_break", "player_block_place", "sign_text",
			"player_buckets", "explosions", "block_burn", "leaf_decay", "tree_growth", "mushroom_growth", "water_flow",
			"lava_flow", "liquid_tracking", "player_interact", "noisy_default", "use_mysql", "host", "port", "database",
			"username", "password");

	public static void init() throws Exception {
		File file = new File("plugins/CoreData/config.yml");
		// On first start the current field values are written out as defaults and nothing is read;
		// FileOutputStream needs plugins/CoreData to exist already.
		if (!file.exists()) {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			for (String key : keys) {
				// get(null) reads the static field. Every key needs a CoreProtection field of
				// exactly that name, or getDeclaredField throws out of init.
				writer.write(key + ": " + CoreProtection.class.getDeclaredField(key).get(null) + "\n");
			}
			writer.write("update_url: " + update_url + "\n");
			writer.close();
		}
		else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(":");
				// colon < 1 skips lines with no colon and lines that begin with one; lines that
				// begin with '#' after trimming are skipped as comments.
				if (colon < 1 || line.trim().startsWith("#")) {
					continue;
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equals("update_url")) {
					update_url = value;
				}
				else if (keys.contains(key)) {
					Field field = CoreProtection.class.getDeclaredField(key);
					if (field.getType() == int.class) {
						// A value that is not a whole number makes parseInt throw
						// NumberFormatException out of init; fields that are not int take the text
						// as it stands.
						field.setInt(null, Integer.parseInt(value));
					}
					else {
						field.set(null, value);
					}
				}
			}
			reader.close();
		}

		// If two materials share an id, block_names keeps the one that comes last in values(),
		// while block_ids keeps both names.
		for (Material material : Material.values()) {
			CoreProtection.block_ids.put(material.name().toLowerCase(), material.getId());
			CoreProtection.block_names.put(material.getId(), material.name().toLowerCase());
		}

		if (CoreProtection.use_mysql == 1) {
			Connection connection = connect(0);
			// connect prints its error and returns null on failure; the tables are then not
			// created and init carries on.
			if (connection != null) {
				Statement statement = connection.createStatement();
				// IF NOT EXISTS lets every start run these statements, and each table name begins
				// with CoreProtection.prefix.
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + CoreProtection.prefix + "players (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, user VARCHAR(64), time INT, cx INT, cz INT) ENGINE=MyISAM");
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + CoreProtection.prefix + "blocks (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cx INT, cz INT, time INT, user VARCHAR(64), bcords VARCHAR(64), type INT, data INT, action INT, rb INT, wid INT) ENGINE=MyISAM");
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + CoreProtection.prefix + "signs (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cx INT, cz INT, time INT, user VARCHAR(64), bcords VARCHAR(64), line1 VARCHAR(100), line2 VARCHAR(100), line3 VARCHAR(100), line4 VARCHAR(100), wid INT) ENGINE=MyISAM");
				statement.close();
			}
		}
	}

	// n 0: logging, 1: lookups and rollbacks, 2: liquid tracking; each is opened once and again when closed
	public static synchronized Connection connect(int n) {
		// Because the method is synchronized, two threads cannot open the same slot at once; any n
		// other than 1 or 2 uses the logging connection.
		try {
			Connection connection = CoreProtection.mysql_connection;
			if (n == 1) {
				connection = CoreProtection.mysql_connection_lookup;
			}
			else if (n == 2) {
				connection = CoreProtection.mysql_connection_tracking;
			}
			if (connection == null || connection.isClosed()) {
				// Loads the driver class named by CoreProtection.driver before DriverManager is
				// asked for a connection.
				Class.forName(CoreProtection.driver);
				connection = DriverManager.getConnection("jdbc:mysql://" + CoreProtection.host + ":" + CoreProtection.port + "/" + CoreProtection.database, CoreProtection.username, CoreProtection.password);
				if (n == 1) {
					CoreProtection.mysql_connection_lookup = connection;
				}
				else if (n == 2) {
					CoreProtection.mysql_connection_tracking = connection;
				}
				else {
					CoreProtection.mysql_connection = connection;
				}
			}
			return connection;
		}
		catch (Exception e) {
			System.err.println("[CoreProtect] Не удалось подключиться к MySQL: " + e.getMessage());
			return null;
		}
	}

	public static void checkUpdates(Plugin plugin, String version) {
		try {
			URLConnection connection = new URL(update_url).openConnection();
			// The five-second limits keep a slow or silent server from holding the caller.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			// Only the first line is read, and it is compared after trimming; an empty or missing
			// line prints nothing.
			String latest = reader.readLine();
			reader.close();
			if (latest != null && latest.trim().length() > 0 && !latest.trim().equals(version)) {
				System.out.println("[" + plugin.getDescription().getName() + "] Доступна новая версия: " + latest.trim() + " (у Вас " + version + ").");
			}
		}
		catch (Exception e) {
			// no update notice when the version can't be read
		}
	}

}
