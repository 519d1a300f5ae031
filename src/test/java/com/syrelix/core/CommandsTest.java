/*
 * Checks the '/co' commands against a StandInServer: version, inspect, rollback, restore, purge,
 * help and the permission nodes. Scripts put 'wait 1' after each rollback, restore and purge
 * before reading blocks back with 'get'. Some tests write data files themselves as fixed-width
 * rows before the server starts.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandsTest {

	/**
	 * permissionNodesGrantTheirCommand counts how many times this text appears.
	 */
	static final String DENIED = "§cУ Вас нет прав для использования этой команды.";

	@Test
	void versionAndItsHelpAnswerInEnglish() throws Exception {
		// The bare '/co version' comes from the console and gets the players-only answer.
		String output = new StandInServer().run("join p1 op", "p1 /co version", "p1 /co help version", "/co version");
		assertPrinted(output, "\n§cЭту команду могут использовать только игроки.\n", "[p1] §d[CoreProtect] §fУправление CoreProtect v1.0.\n[p1] §d[CoreProtect] §fИспользуется файл БД для хранения.\n[p1] §d[CoreProtect] §fWebsite: http://plugins.example.",
				"[p1] §d/co version - §fПоказывает текущую версию CoreProtect.");
	}

	@Test
	void inspectTurnsOnAndOff() throws Exception {
		String output = new StandInServer().run("join p1 op", "p1 /co inspect", "p1 /co i");
		assertPrinted(output, "[p1] §d[CoreProtect] Режим инспектора включен.\n[p1] §d[CoreProtect] Режим инспектора выключен.");
	}

	@Test
	void rollbackAndRestoreOfOnePlayerLeaveOthersBlocks() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "join p2", "p1 place 1 64 1 1", "p1 place 2 64 1 4", "p2 place 3 64 1 5",
				"set 4 64 1 68", "p1 sign 4 64 1 one|two||four", "p1 break 4 64 1",
				"p1 /co rollback u:P1 t:1h", "wait 1", "get 1 64 1", "get 2 64 1", "get 3 64 1", "get 4 64 1",
				"p1 /co restore p1 t:1h", "wait 1", "get 1 64 1", "get 2 64 1", "get 4 64 1");
		// 'u:P1' matches p1 regardless of case. The rollback undoes p1's two placements and the
		// sign break and leaves p2's 5. The restore, given 'p1' without 'u:', puts the 1 and the 4
		// back and breaks the sign again.
		assertPrinted(output, "[p1] §d[CoreProtect] Начало отката \"p1\".", "[p1] §d[CoreProtect] Rollback completed for \"p1\".\n[p1] §d[CoreProtect] Rolled back 1.0 hour(s).\n[p1] §d[CoreProtect] 3 blocks changed.",
				"0:0\n0:0\n5:0\n68:0 one|two||four\n", "[p1] §d[CoreProtect] Началось востановление \"p1\".",
				"[p1] §d[CoreProtect] Restore completed for \"p1\".", "1:0\n4:0\n0:0\n");
	}

	@Test
	void timeRadiusAndBlockArgumentsLimitWhatIsRolledBack() throws Exception {
		StandInServer server = new StandInServer();
		// p1's blocks are older than the two-second wait, so 't:1s' finds nothing to change.
		String output = server.run("join p1 op", "join p2", "p1 place 1 64 0 1", "p1 place 2 64 0 3", "p1 place 3 64 0 4",
				"p2 place 12 64 0 1", "wait 2", "p2 place 4 64 0 5", "p1 /co rollback u:p1 t:1s", "wait 1",
				"p1 /co rollback u:p1 t:1w2d3h4m5s b:stone,4 e:cobblestone n", "wait 1", "get 1 64 0", "get 2 64 0", "get 3 64 0",
				"p1 /co rollback r:5 t:1m", "wait 1", "get 2 64 0", "get 4 64 0", "get 12 64 0",
				"p1 /co restore u:p2 t:1h r:20 b:5", "wait 1", "get 4 64 0", "get 12 64 0");
		// 'b:stone,4' takes names or numbers, and 'e:cobblestone' takes the 4 back out, so only
		// the 1 at 1 64 0 reverts; the trailing 'n' adds the file scan lines. A rollback with 'r:'
		// and no 'u:' runs as #global and here reaches 2 64 0 and 4 64 0 but not 12 64 0.
		assertPrinted(output, "Rolled back 1.0 second(s).\n[p1] §d[CoreProtect] 0 blocks changed.",
				"[p1] §d[CoreProtect] Found 1 file(s) to scan.", "Rolled back 1.0 week(s) 2.0 day(s) 3.0 hour(s) 4.0 minute(s) 5.0 second(s).\n[p1] §d[CoreProtect] Limited to block types: 1, 4.\n[p1] §d[CoreProtect] Excluded block types: 4.\n[p1] §d[CoreProtect] 1 blocks changed.\n[p1] §d[CoreProtect] Scanned 1 file(s).",
				"0:0\n3:0\n4:0\n", "Rollback completed for \"#global\".\n[p1] §d[CoreProtect] Radius: 5 blocks.", "0:0\n0:0\n1:0\n",
				"Restore completed for \"p2\".\n[p1] §d[CoreProtect] Radius: 20 blocks.", "5:0\n1:0\n");
	}

	@Test
	void rollbackRefusesWhatItCannotDo() throws Exception {
		// The refusals come in this order: no time, a time with neither user nor radius, #global
		// with no radius, an unknown user, a restore queued while the rollback still runs, and p3
		// without permission.
		String output = new StandInServer().run("join p1 op", "join p3", "p1 place 1 64 1 1", "p1 /co rollback u:p1",
				"p1 /co rollback t:1h", "p1 /co rollback u:#global t:1h", "p1 /co rollback u:nobody t:1h",
				"p1 /co rollback u:p1 t:1h", "p1 /co restore u:p1 t:1h", "wait 1", "p3 /co rollback u:p1 t:1h");
		assertPrinted(output, "[p1] §cУкажите время для отката.\n[p1] §cВы не указали радиус отката.\n[p1] §cВы не указали радиус отката.\n[p1] §cPlayer \"nobody\" не найдено.",
				"[p1] §cДругой откат или востановление уже выполняется.", "[p3] " + DENIED);
	}

	@Test
	void rollbackSkipsRecordsOfAWorldThatIsGone() throws Exception {
		StandInServer server = new StandInServer();
		// The first run logs a break in world and a placement in nether. The second run has only
		// world, so nether's row is passed over and the rollback counts one change.
		server.worlds = "world nether";
		server.run("join p1 op", "set 1 64 1 1", "p1 break 1 64 1", "tp p1 0 64 0 nether", "p1 place 2 64 1 4");
		server.worlds = "world";
		String output = server.run("join p1 op", "p1 /co rollback u:p1 t:1h", "wait 1", "get 1 64 1");
		assertPrinted(output, "Rollback completed for \"p1\".", "[p1] §d[CoreProtect] 1 blocks changed.", "1:0\n");
	}

	@Test
	void aRollbackThatFailsLetsTheNextOneStart() throws Exception {
		StandInServer server = new StandInServer();
		int now = (int) (System.currentTimeMillis() / 1000L);
		Files.createDirectories(server.data("b"));
		Files.createDirectories(server.data("p"));
		// Rows are padded to 66 characters plus a newline; the second row is cut short, so the
		// first rollback fails on it.
		Files.write(server.data("b/0.0.dat"), (row(now + ",p1,1.64.1,1,0,1,0,1,", 66) + row(now + ",p1,bad", 66)).getBytes(StandardCharsets.UTF_8));
		Files.write(server.data("p/p1.dat"), row(now + ",0.0", 34).getBytes(StandardCharsets.UTF_8));
		String output = server.run("join p1 op", "p1 /co rollback u:p1 t:1h", "wait 1", "p1 /co rollback u:p1 t:1h", "wait 1");
		// Two start messages show that the failed rollback did not leave the next one refused.
		assertEquals(2, output.split("Начало отката", -1).length - 1, output);
	}

	@Test
	void purgeRemovesRowsOlderThanTheMonths() throws Exception {
		StandInServer server = new StandInServer();
		// Forty days before now, which is older than the one month given to purge.
		int old = (int) (System.currentTimeMillis() / 1000L) - 40 * 24 * 60 * 60;
		Files.createDirectories(server.data("b"));
		Files.createDirectories(server.data("p"));
		Files.createDirectories(server.data("s"));
		Files.write(server.data("b/0.0.dat"), (row(old + ",p1,1.64.1,1,0,1,0,1,", 66) + row(old + ",p1,1.64.2,1,0,1,0,1,", 66)).getBytes(StandardCharsets.UTF_8));
		Files.write(server.data("p/p1.dat"), (row(old + ",0.0", 34) + row(old + ",0.0", 34)).getBytes(StandardCharsets.UTF_8));
		Files.write(server.data("s/0.0.dat"), row(old + ",p1,1.64.3,a,b,c,d,1,", 117).getBytes(StandardCharsets.UTF_8));
		String output = server.run("join p1 op", "p1 place 3 64 3 1", "p1 place 2 64 2 63", "p1 sign 2 64 2 x|y|z|w",
				"p1 /co purge", "p1 /co purge 0", "p1 /co purge 1", "wait 1");
		// '/co purge' with no number and with 0 are both refused. purge 1 deletes the five old
		// rows (two block, two player and one sign) and keeps the rows the script wrote.
		assertPrinted(output, "[p1] §cПожалуйста используйте \"/co purge <months>\".\n[p1] §cПожалуйста используйте \"/co purge <months>\".\n[p1] §d[CoreProtect] Чистка данных началась.",
				"[p1] §d[CoreProtect] Data purge successful.\n[p1] §d[CoreProtect] 5 rows of data deleted.");
		assertEquals(2, server.read("b/0.0.dat").split("\n").length);
		assertFalse(server.read("b/0.0.dat").contains(old + ","));
		assertEquals(2, server.read("p/p1.dat").split("\n").length);
		assertTrue(server.read("s/0.0.dat").contains(",p1,2.64.2,x,y,z,w,1,") && !server.read("s/0.0.dat").contains(old + ","));
	}

	private static String row(String text, int length) {
		// Left-justifies text in a field of the given width and adds a newline, so row("ab", 4)
		// returns "ab", two spaces and a newline.
		return String.format("%-" + length + "s\n", text);
	}

	@Test
	void helpHasATopicForEachCommand() throws Exception {
		String output = new StandInServer().run("join p1 op", "p1 /co help help", "p1 /co help inspect", "p1 /co help rollback",
				"p1 /co help restore", "p1 /co help purge", "p1 /co help foo");
		assertPrinted(output, "[p1] §f/co help §dПоказывает список всех команд.", "[p1] §dС включеным режимом инспектора Вы можете:",
				"[p1] §d/co rollback u:<user>", "[p1] §d/co restore u:<user>", "[p1] §d/co purge <months>",
				"[p1] §cИнформация о команде \"§f/co foo§c\" не найдено.");
	}

	@Test
	void permissionNodesGrantTheirCommand() throws Exception {
		String output = new StandInServer().run("join p2", "join p3", "join p4", "p2 place 1 64 1 1",
				"p3 /co i", "p3 /co help", "p3 /co purge 1", "p3 /co rollback u:p2 t:1h", "p3 /co restore u:p2 t:1h",
				"perm p3 coreprotect.inspect", "perm p3 coreprotect.help", "perm p3 coreprotect.purge", "perm p3 coreprotect.rollback",
				"p3 /co i", "p3 /co help", "p3 /co purge 1", "wait 1", "p3 /co rollback u:p2 t:1h", "wait 1", "p3 /co restore u:p2 t:1h",
				"perm p4 coreprotect.restore", "p4 /co restore u:p2 t:1h", "wait 1", "perm p2 coreprotect.*", "p2 /co i", "p2 /co purge 1", "wait 1");
		// There are six denials: p3's five commands before any node, and p3's restore after
		// receiving only coreprotect.rollback.
		assertEquals(6, output.split(DENIED, -1).length - 1, output);
		// coreprotect.restore alone lets p4 restore, and coreprotect.* gives p2 both inspect and
		// purge.
		assertPrinted(output, "[p3] §d[CoreProtect] Режим инспектора включен.", "[p3] §d/co §einspect", "[p3] §d[CoreProtect] Data purge successful.",
				"[p3] §d[CoreProtect] Rollback completed for \"p2\".", "[p3] " + DENIED + "\n[p4] §d[CoreProtect] Началось востановление",
				"[p4] §d[CoreProtect] Restore completed for \"p2\".", "[p2] §d[CoreProtect] Режим инспектора включен.", "[p2] §d[CoreProtect] Data purge successful.");
	}

}
