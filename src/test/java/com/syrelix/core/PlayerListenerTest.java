/*
 * Drives the built plug-in through scripted server sessions and checks what its /co i clicks print
 * and what it writes under plugins/CoreData. Each case builds a new StandInServer, so each starts
 * from empty files, types console lines through run, and then checks the output with assertPrinted
 * or the files with read and data.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerListenerTest {

	@Test
	void leftClicksShowWhoPlacedABlockOrWhatWasRemovedAbove() throws Exception {
		StandInServer server = new StandInServer();
		// p2 places stone at 1,64,1 and cobblestone at 1,64,2, then breaks the cobblestone. p1's
		// up-face clicks on air at 1,63,2 and 1,64,2 ask about the block above them. The first
		// finds the broken cobblestone and the second finds nothing.
		String output = server.run("join p1 op", "join p2", "p2 place 1 64 1 1", "p2 place 1 64 2 4", "p2 break 1 64 2",
				"p1 /co i", "p1 left 1 64 1 north", "p1 left 1 63 2 up", "p1 left 1 64 2 up", "p1 left 7 64 7 east",
				"p1 /co i", "p1 left 1 64 1 north");
		// The last text ends with the shutdown line, so it also proves that after the second /co i
		// the click on 1,64,1 printed nothing.
		assertPrinted(output, "[p1] §d[CoreProtect] Block ID: #1 (stone)\n[p1] §d[CoreProtect] Разместил: p2\n[p1] §d[CoreProtect] Когда: 0.0 часа(ов) назад",
				"[p1] §d[CoreProtect] Block ID: #4 (cobblestone)\n[p1] §d[CoreProtect] Удалено: p2",
				"[p1] §d[CoreProtect] Здесь нет удаленых блоков.",
				"[p1] §d[CoreProtect] В этом месте небыло поставлено никаких блоков.\n[p1] §d[CoreProtect] Режим инспектора выключен.\n[CoreProtection] Disabling");
	}

	@Test
	void rightClicksOnUsedBlocksAreLoggedOnlyWithPlayerInteract() throws Exception {
		StandInServer server = new StandInServer().config("player_interact: 1");
		String output = server.run("join p1 op", "join p2", "set 3 64 3 54", "set 4 64 4 1", "p2 right 3 64 3 north",
				"p2 right 4 64 4 north", "p1 /co i", "p1 right 3 64 3 north", "p1 right 4 64 4 north");
		// The chest text is followed at once by the shutdown line, so p1's later click on the
		// stone at 4,64,4 printed nothing, and the log must hold no entry for it.
		assertPrinted(output, "[p1] ---------- §dИгровое Взаимодействие - Block ID: #54 (chest) §f----------\n[p1] §d[CoreProtect] 0.0часа(ов) назад \"p2\".\n[CoreProtection] Disabling");
		assertFalse(server.read("b/0.0.dat").contains("4.64.4"));

		// With the default config, the same chest click is expected to leave no record at all: the
		// inspector reports nobody, and b/0.0.dat is never created.
		server = new StandInServer();
		output = server.run("join p1 op", "join p2", "set 3 64 3 54", "p2 right 3 64 3 north", "p1 /co i", "p1 right 3 64 3 north");
		assertPrinted(output, "[p1] §d[CoreProtect] Не один игрок не работал на этом месте.");
		assertFalse(server.data("b/0.0.dat").toFile().exists());
	}

	@Test
	void bucketsAreLoggedSoThatRollbackUndoesThem() throws Exception {
		StandInServer server = new StandInServer();
		// Type 9 is under 10, so the server's fill treats it as water and turns it to air. The
		// lava lands on 6,64,6, above the clicked 6,63,6. The rollback must bring back 9 at 5,64,5
		// and air at 6,64,6.
		String output = server.run("join p1 op", "set 5 64 5 9", "p1 fill 5 64 5", "p1 empty 6 63 6 up lava", "get 5 64 5",
				"get 6 64 6", "p1 /co rollback u:p1 t:1h", "wait 1", "get 5 64 5", "get 6 64 6");
		assertTrue(server.read("b/0.0.dat").contains(",p1,6.64.6,10,0,1,"), server.read("b/0.0.dat"));
		assertPrinted(output, "0:0\n10:0\n", "2 blocks changed.", "9:0\n0:0");
	}

}
