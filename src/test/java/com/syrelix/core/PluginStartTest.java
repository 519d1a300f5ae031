/*
 * Starts the server with two worlds and checks the plug-in's start-up, help, usage and shutdown
 * messages and its b, p and s folders. It then starts the server again over the same folder with a
 * changed world list. This checks that core.dat keeps every world once, each with the number it
 * was first given.
 */
package com.syrelix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PluginStartTest {

	@Test
	void startsFromPluginYmlAndKeepsTheWorldRegistry() throws Exception {
		StandInServer server = new StandInServer();
		server.worlds = "world nether";
		String output = server.run("join p1 op", "p1 /co help", "p1 /core");
		assertTrue(output.contains("CoreProtection версия1.0 включен!"), output);
		assertTrue(output.contains("[CoreProtect] Использование файлов БД для хранения."), output);
		assertTrue(output.contains("[p1] §d/co §erollback §d<params> §fОткат блока по времени."), output);
		assertTrue(output.contains("[p1] §cПожалуйста используйте \"/core <parameters>\"."), output);
		assertTrue(output.contains("[CoreProtection] Disabling CoreProtection v1.0"), output);
		for (String folder : new String[] { "b", "p", "s" }) {
			assertTrue(Files.isDirectory(server.data(folder)), folder);
		}
		assertEquals(List.of("world,1", "nether,2"), worlds(server));

		// The second start names nether again and adds end. nether keeps 2, and end gets the next
		// number, 3, after the entries already stored; run() with no lines only types stop.
		server.worlds = "nether end";
		server.run();
		assertEquals(List.of("world,1", "nether,2", "end,3"), worlds(server));
	}

	private static List<String> worlds(StandInServer server) throws Exception {
		List<String> worlds = new ArrayList<String>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(server.data("core.dat").toFile()))) {
			// core.dat is read as back-to-back writeUTF strings until available() reports no bytes
			// left.
			while (in.available() > 0) {
				worlds.add(in.readUTF());
			}
		}
		return worlds;
	}

}
