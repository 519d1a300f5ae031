/*
 * Drives a StandInServer through script lines such as 'join', 'set x y z type', player actions and
 * '/co' commands, then checks the printed text and the plain data files. Rows in b/<cx>.<cz>.dat
 * hold time, user, x.y.z, type, data and action in the order of the MySQL blocks columns after cx
 * and cz. 'get' prints type:data, followed by the text for a sign.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BlockListenerTest {

	@Test
	void placeLogsTheReplacedBlockSoThatRollbackPutsItBack() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "set 5 64 5 3", "p1 place 5 64 5 1", "get 5 64 5",
				"p1 /co rollback u:p1 t:1h", "wait 1", "get 5 64 5");
		// Placing type 1 over type 3 first records the 3 with action 0, so the rollback counts two
		// changes and puts the 3 back.
		assertTrue(server.read("b/0.0.dat").contains(",p1,5.64.5,3,0,0,"), server.read("b/0.0.dat"));
		assertTrue(server.read("p/p1.dat").contains(",0.0"));
		assertPrinted(output, "1:0\n", "2 blocks changed.", "3:0\n");
	}

	@Test
	void aChunkFileThatCannotBeWrittenLeavesItsLockFree() throws Exception {
		StandInServer server = new StandInServer();
		// A directory at the chunk file's path makes every write to it fail.
		Files.createDirectories(server.data("b/0.0.dat"));
		String output = server.run("join p1 op", "p1 place 1 64 1 1", "p1 place 2 64 1 1");
		// Both placements print the failure, so the first failed write did not keep the second
		// from trying.
		assertEquals(2, output.split("Имеется исключение при размещении блока!", -1).length - 1, output);
	}

	@Test
	void breakLogsTheBlockAndWhatHangsOnItAndSignText() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "join p2", "set 0 64 0 1", "set 0 65 0 50", "set 1 64 0 1",
				"p2 break 0 64 0", "set 0 65 0 0", "set 2 64 2 63", "p1 sign 2 64 2 a,1|b|c|d", "p2 break 2 64 2",
				"get 2 64 2", "p1 /co rollback u:p2 t:1h", "wait 1", "get 0 64 0", "get 0 65 0", "get 1 64 0", "get 2 64 2");
		// Rows are comma-separated, so the comma in 'a,1' is stored as '#c', and 'get' later
		// prints the text as it was written.
		assertTrue(server.read("s/0.0.dat").contains(",p1,2.64.2,a#c1,b,c,d,1,"), server.read("s/0.0.dat"));
		// Rolling back p2 restores the broken 1, the 50 that hung on it, and the sign with its
		// text. The 1 at 1 64 0, east of the broken block, is not part of the break, as the next
		// assertion checks.
		assertPrinted(output, "3 blocks changed.", "1:0\n50:0\n1:0\n63:0 a,1|b|c|d");
		assertFalse(server.read("b/0.0.dat").contains("1.64.0"));
	}

	@Test
	void fireAndDecayAreLoggedUnderTheirOwnNames() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "set 3 64 3 5", "burn 3 64 3", "set 4 64 4 18", "decay 4 64 4",
				"p1 /co rollback u:#fire t:1h", "wait 1", "get 3 64 3", "get 4 64 4",
				"p1 /co rollback u:#decay t:1h", "wait 1", "get 4 64 4");
		// The #fire rollback brings back the 5 but leaves 4 64 4 at 0 until #decay is rolled back.
		assertPrinted(output, "5:0\n0:0\n", "18:0");
	}

	@Test
	void flowIsLoggedUnderThePlayerWhoPlacedTheLiquid() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "p1 empty 0 63 7 up water", "flow 0 64 7 0 64 8", "set 9 64 9 10",
				"flow 9 64 9 9 64 10", "p1 /co rollback u:p1 t:1h", "wait 1", "get 0 64 7", "get 0 64 8", "get 9 64 10");
		// The flow from p1's water is credited to p1, while the lava that no one placed flows with
		// an empty user.
		assertTrue(server.read("b/0.0.dat").contains(",p1,0.64.8,8,0,1,"), server.read("b/0.0.dat"));
		assertTrue(server.read("b/0.0.dat").contains(",,9.64.10,10,0,1,"), server.read("b/0.0.dat"));
		// Only p1's two water blocks are undone; the lava flow at 9 64 10 stays 10.
		assertPrinted(output, "2 blocks changed.", "0:0\n0:0\n10:0");
	}

	@Test
	void growthIsLoggedUnderTheBoneMealPlayerOrTheStructure() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "grow 2 64 2 tree", "grow 10 64 10 red_mushroom p1",
				"grow 2 64 10 brown_mushroom", "p1 /co rollback u:#tree t:1h", "wait 1", "get 2 64 2", "get 2 67 2",
				"get 10 64 10", "p1 /co rollback u:p1 t:1h", "wait 1", "get 10 64 10", "get 2 64 10");
		// The #tree rollback undoes 17 blocks and leaves the mushroom p1 grew as 100:10. Rolling
		// back p1 then clears that mushroom, while the brown mushroom grown with no player stays
		// 99:10.
		assertPrinted(output, "17 blocks changed.", "0:0\n0:0\n100:10\n", "12 blocks changed.", "0:0\n99:10");
		assertTrue(server.read("p/#mushroom.dat").length() > 0);
	}

	@Test
	void placingWhileInspectingShowsWhatWasRemovedOrWhoPlacedTheLiquid() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "join p2", "p2 place 1 64 1 4", "p2 break 1 64 1",
				"p2 empty 3 63 3 up lava", "p1 /co i", "p1 place 1 64 1 1", "p1 place 3 64 3 1", "p1 place 5 64 5 1",
				"get 1 64 1", "get 3 64 3", "get 5 64 5");
		// Placing over the cobblestone p2 broke reports the removal, placing over p2's lava
		// reports its placement, and an untouched spot reports that nothing was removed.
		assertPrinted(output, "[p1] §d[CoreProtect] Block ID: #4 (cobblestone)\n[p1] §d[CoreProtect] Удалено: p2",
				"[p1] §d[CoreProtect] Block ID: #10 (lava)\n[p1] §d[CoreProtect] Разместил: p2",
				"[p1] §d[CoreProtect] Здесь нет удаленых блоков.", "0:0\n10:0\n0:0");
		// Inspect mode cancels the placements, so no row is written under p1.
		assertFalse(server.read("b/0.0.dat").contains(",p1,"));
	}

}
