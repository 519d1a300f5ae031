/*
 * Runs the StandInServer with use_mysql: 1 against a test database and reads the co_ tables
 * directly to check what was stored. Each test starts with the three tables dropped, so init
 * creates them again on the server's first run.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Against the MariaDB that .ci/test starts, with its test database and user
class MySqlStorageTest {

	/**
	 * The same database and credentials the server config is given below, reached directly rather
	 * than through the plugin.
	 */
	static final String URL = "jdbc:mysql://localhost:3306/coreprotect_test";

	StandInServer server;

	@BeforeEach
	void emptyDatabase() throws Exception {
		try (Connection connection = DriverManager.getConnection(URL, "coreprotect", "coreprotect"); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DROP TABLE IF EXISTS co_players, co_blocks, co_signs");
		}
		server = new StandInServer().config("use_mysql: 1", "database: coreprotect_test", "username: coreprotect", "password: coreprotect");
	}

	/**
	 * Returns each row as its column values joined by commas, one row per line; a SQL NULL appears
	 * as 'null' through StringBuilder.append.
	 */
	private static String query(String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection connection = DriverManager.getConnection(URL, "coreprotect", "coreprotect"); Statement statement = connection.createStatement();
				ResultSet results = statement.executeQuery(sql)) {
			while (results.next()) {
				for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
					rows.append(i > 1 ? "," : "").append(results.getString(i));
				}
				rows.append("\n");
			}
		}
		return rows.toString();
	}

	@Test
	void blocksAndSignsAreStoredInspectedRolledBackAndRestored() throws Exception {
		// The player named o'p checks that a quote in a name is stored as it is.
		String output = server.run("join p1 op", "join p2", "set 1 64 0 3", "p1 place 1 64 0 1", "p1 place 2 64 0 4",
				"set 5 64 5 63", "p1 sign 5 64 5 a,b|b|c|d", "p2 break 5 64 5", "join o'p", "o'p place 6 64 0 1", "wait 1", "p1 /co version", "p1 /co i",
				"p1 left 1 64 0 north", "p1 left 5 63 5 up", "p1 /co i", "p1 /co rollback u:p1 t:1h b:stone", "wait 1",
				"get 1 64 0", "get 2 64 0", "p1 /co rollback u:p2 t:1h", "wait 1", "get 5 64 5",
				"p1 /co restore u:p1 t:1h b:stone", "wait 1", "get 1 64 0");
		assertPrinted(output, "[CoreProtect] Используется MySQL для хранения даных.", "[p1] §d[CoreProtect] §fИспользуйте MySQL для  для хранения данных.",
				"[p1] §d[CoreProtect] Block ID: #1 (stone)\n[p1] §d[CoreProtect] Разместил: p1",
				"[p1] §d[CoreProtect] Block ID: #63 (sign_post)\n[p1] §d[CoreProtect] Удалено: p2",
				"0:0\n4:0\n", "63:0 a,b|b|c|d\n", "Restore completed for \"p1\".", "1:0\n");
		// Placing 1 over 3 gives a row for the 3 with action 0 before the row for the 1 with
		// action 1. rb reads 1 only on the sign break, the one change still rolled back at the
		// end.
		assertEquals("p1,1.64.0,3,0,0\np1,1.64.0,1,1,0\np1,2.64.0,4,1,0\np2,5.64.5,63,0,1\no'p,6.64.0,1,1,0\n", query("SELECT user, bcords, type, action, rb FROM co_blocks ORDER BY id"));
		// Sign text is written both when p1 sets it and when p2 breaks the sign, with the comma
		// stored as '#c'.
		assertEquals("p1,a#cb,d\np2,a#cb,d\n", query("SELECT user, line1, line4 FROM co_signs ORDER BY id"));
		assertEquals("p1\np1\np2\no'p\n", query("SELECT user FROM co_players ORDER BY id"));
	}

	@Test
	void purgeDeletesOldRows() throws Exception {
		// One empty run creates the tables so that the old rows can be inserted.
		server.run();
		int old = (int) (System.currentTimeMillis() / 1000L) - 40 * 24 * 60 * 60;
		try (Connection connection = DriverManager.getConnection(URL, "coreprotect", "coreprotect")) {
			for (String sql : new String[] { "INSERT INTO co_players (user,time,cx,cz) VALUES ('p1', ?, 0, 0)",
					"INSERT INTO co_blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES (0, 0, ?, 'p1', '1.64.1', 1, 0, 1, 0, 1)",
					"INSERT INTO co_signs (cx,cz,time,user,bcords,line1,line2,line3,line4,wid) VALUES (0, 0, ?, 'p1', '1.64.1', 'a', 'b', 'c', 'd', 1)" }) {
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					// Each insert gets a time forty days back.
					statement.setInt(1, old);
					statement.execute();
				}
			}
		}
		String output = server.run("join p1 op", "p1 place 3 64 3 1", "wait 1", "p1 /co purge 1", "wait 1");
		// The three old rows are deleted; the placement made in this run stays, along with its
		// single players row.
		assertPrinted(output, "[p1] §d[CoreProtect] Data purge successful.\n[p1] §d[CoreProtect] 3 rows of data deleted.");
		assertEquals("p1,3.64.3\n", query("SELECT user, bcords FROM co_blocks"));
		assertEquals("1\n", query("SELECT COUNT(*) FROM co_players"));
		assertEquals("0\n", query("SELECT COUNT(*) FROM co_signs"));
	}

}
