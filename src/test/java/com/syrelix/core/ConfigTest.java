/*
 * Checks that config.yml is written with the default settings in key order, that a flag turned off
 * stops its logging, and that startup prints a notice only when the version served at update_url
 * differs from the running one.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ConfigTest {

	@Test
	void settingsFileIsWrittenWithTheDefaults() throws Exception {
		StandInServer server = new StandInServer();
		server.run();
		// update_url comes last because it is written after the keys list.
		assertEquals("debug: 0\nnatural_block_break: 1\nplayer_block_break: 1\nplayer_block_place: 1\nsign_text: 1\n"
				+ "player_buckets: 1\nexplosions: 1\nblock_burn: 1\nleaf_decay: 1\ntree_growth: 1\nmushroom_growth: 1\n"
				+ "water_flow: 1\nlava_flow: 1\nliquid_tracking: 1\nplayer_interact: 0\nnoisy_default: 0\nuse_mysql: 0\n"
				+ "host: localhost\nport: 3306\ndatabase: database\nusername: root\npassword: \n"
				+ "update_url: http://plugins.example/version\n", server.read("config.yml"));
	}

	@Test
	void aFlagTurnedOffStopsItsLogging() throws Exception {
		// The '#' line is skipped as a comment, and noisy_default: 1 brings the file scan messages
		// without a trailing 'n'.
		StandInServer server = new StandInServer().config("# only breaks", "player_block_place: 0", "noisy_default: 1");
		String output = server.run("join p1 op", "p1 place 1 64 1 1", "p1 break 1 64 1", "p1 /co rollback u:p1 t:1h", "wait 1");
		// With player_block_place at 0, no placement row with action 1 is written, while the break
		// still is.
		assertFalse(server.read("b/0.0.dat").contains(",1,0,1,"));
		assertTrue(server.read("b/0.0.dat").contains(",p1,1.64.1,1,0,0,"));
		assertPrinted(output, "[p1] §d[CoreProtect] Found 1 file(s) to scan.");
	}

	@Test
	void startSaysWhenANewerVersionIsOut() throws Exception {
		// An array, so the handler lambda sees the value change between runs.
		String[] latest = { "2.0" };
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/version", exchange -> {
			byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		try {
			StandInServer server = new StandInServer().config("update_url: http://localhost:" + http.getAddress().getPort() + "/version");
			assertPrinted(server.run("wait 1"), "[CoreProtection] Доступна новая версия: 2.0 (у Вас 1.0).");
			latest[0] = "1.0";
			// Once the served version equals the running 1.0, no notice is printed.
			assertFalse(server.run("wait 1").contains("Доступна новая версия"));
		}
		finally {
			http.stop(0);
		}
	}

}
