/*
 * Gives each test a throw-away server folder. The constructor lays out the folder and copies in
 * the plug-in jar, config writes settings, run starts and drives a session, and data and read
 * reach the files the plug-in writes under plugins/CoreData. run may be called again on one object
 * to restart over the same files, as PluginStartTest does.
 */
package com.syrelix.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

// Runs the stand-in server of stubs/ in a folder of its own, with the built plug-in in plugins/, as a
// user does: console lines go to its standard input, and what it prints comes back.
class StandInServer {

	final Path folder;

	// the worlds named on the server's command line
	String worlds = "world";

	StandInServer() throws IOException {
		folder = Files.createTempDirectory("server");
		Files.createDirectories(folder.resolve("plugins/CoreData"));
		// The plug-in must already be packaged at target/CoreProtection.jar, relative to the
		// working directory; if the jar is missing, Files.copy throws and the test fails.
		Files.copy(Path.of("target/CoreProtection.jar"), folder.resolve("plugins/CoreProtection.jar"));
	}

	// config.yml with these lines; the settings it leaves out keep their defaults
	StandInServer config(String... lines) throws IOException {
		Files.write(data("config.yml"), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
		return this;
	}

	Path data(String path) {
		return folder.resolve("plugins/CoreData").resolve(path);
	}

	String read(String path) throws IOException {
		// A missing file reads as an empty string, so a contains check on it gives false rather
		// than throwing.
		return Files.exists(data(path)) ? new String(Files.readAllBytes(data(path)), StandardCharsets.UTF_8) : "";
	}

	// Starts the server, types these lines and "stop"; what it printed. A server that has not stopped
	// within a minute is killed, and the test fails.
	String run(String... lines) throws Exception {
		String jar = Path.of("stubs/target/bukkit-stand-in.jar").toAbsolutePath().toString();
		ProcessBuilder builder = new ProcessBuilder("java", "-jar", jar);
		builder.command().addAll(Arrays.asList(worlds.split(" ")));
		Path log = folder.resolve("console.log");
		// Output and errors both go to console.log rather than to a pipe, so the server cannot
		// stall on a full pipe while the test waits for it.
		Process process = builder.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try (Writer console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			// Closing the writer ends the server's standard input after stop; the server's reader
			// thread also turns end of input into stop.
			console.write(String.join("\n", lines) + "\nstop\n");
		}
		boolean stopped = process.waitFor(60, TimeUnit.SECONDS);
		// This has no effect on a process that has already exited, and it makes sure a hung server
		// is gone before the log is read.
		process.destroyForcibly().waitFor();
		String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		assertTrue(stopped, "the server did not stop:\n" + output);
		return output;
	}

	static void assertPrinted(String output, String... texts) {
		for (String text : texts) {
			assertTrue(output.contains(text), "no \"" + text + "\" in:\n" + output);
		}
	}

}
