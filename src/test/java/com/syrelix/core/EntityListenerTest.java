/*
 * Checks that blocks broken by explosions are logged under #explosion and that rollbacks limited
 * by radius undo them.
 */
package com.syrelix.core;

import static com.syrelix.core.StandInServer.assertPrinted;

import org.junit.jupiter.api.Test;

class EntityListenerTest {

	@Test
	void explodedBlocksComeBackWithARollback() throws Exception {
		StandInServer server = new StandInServer();
		String output = server.run("join p1 op", "set 3 64 3 1", "set 4 64 3 46", "set 20 64 20 1", "explode 3 64 3 2",
				"explode 20 64 20 1", "get 3 64 3", "p1 /co rollback u:#explosion t:1h r:10", "wait 1", "get 3 64 3",
				"get 4 64 3", "get 20 64 20", "p1 /co rollback #global r:30 t:1h", "wait 1", "get 20 64 20");
		// The #explosion rollback with r:10 restores the two blocks near 3 64 3 but not 20 64 20,
		// which the later #global rollback with r:30 brings back.
		assertPrinted(output, "0:0\n", "Rollback completed for \"#explosion\".", "Radius: 10 blocks.",
				"2 blocks changed.", "1:0\n46:0\n0:0\n", "Rollback completed for \"#global\".", "1 blocks changed.", "1:0");
	}

}
