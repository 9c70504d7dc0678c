/*
 * Runs the stub host, which applies this mod's mixins to the Wither class, under several
 * wither_rework settings and checks the printed flags and log lines.
 */
package pota.maitwitherfix;

import static org.junit.Assert.*;

import host.FabricHost;

import java.io.*;
import java.nio.file.*;

import org.junit.Test;

public class WitherFixTest {
	/** Spawns Withers a and b with this wither_rework value; returns what is printed and logged. */
	private static String spawn(String witherRework) throws Exception {
		Files.createDirectories(Path.of("target/config"));
		// The value goes in unquoted, so the empty string gives malformed JSON, which the last
		// test uses to provoke the read warning.
		Files.writeString(Path.of("target/config/mobaitweaks.json"), "{\"wither_rework\": " + witherRework + "}");
		System.setProperty("user.dir", "target");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(output));
		// Stderr now points at the capture buffer too, so any log line written there is checked in
		// order with the printed flags.
		System.setErr(System.out);
		FabricHost.main(new String[] {"a", "b"});
		System.setOut(out);
		return output.toString();
	}

	@Test
	public void falseClearsEveryNewWitherAndLogsOnce() throws Exception {
		assertTrue(spawn("false").matches(".* INFO .* Corrected .*\na: isReworked=false\nb: isReworked=false\n"));
	}

	@Test
	public void otherSettingsLeaveWithersAlone() throws Exception {
		String untouched = "a: isReworked=true\nb: isReworked=true\n";
		assertEquals(untouched, spawn("true"));
		assertEquals(untouched, spawn("0"));
		assertTrue(spawn("").matches(".* WARN .* Could not read .*\n" + untouched));
	}
}
