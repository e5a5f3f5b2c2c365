/*
 * Checks ApplyNeededHotfix end to end by writing a zip into a temporary folder and starting the
 * tool in a child JVM with -l log, -f zip and -d directory flags. Each test then checks the exit
 * code and the files left behind. It also checks the log text or the captured console text. setUp
 * gives the dir, log, zip and console fields fresh paths before every test, so no state carries
 * between tests.
 */
package psdi.hf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as users do, in a child JVM, since main ends with System.exit.
 */
public class ApplyNeededHotfixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	File log;
	File zip;
	File console;

	@Before
	public void setUp() throws Exception {
		// Log, zip and console sit beside this folder, not in it, so an empty listing of dir shows
		// the tool wrote nothing.
		dir = tmp.newFolder("maximo");
		log = new File(tmp.getRoot(), "hotfix.log");
		zip = new File(tmp.getRoot(), "hotfix.zip");
		console = new File(tmp.getRoot(), "console.txt");
	}

	// name and content pairs; a null content makes a directory entry
	void writeZip(String... entries) throws Exception {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			zo.putNextEntry(new ZipEntry(entries[i]));
			// With null content no bytes are written, so a name ending in a slash such as "conf/"
			// stays an empty directory entry.
			if (entries[i + 1] != null)
				zo.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			zo.closeEntry();
		}
		zo.close();
	}

	int run(String classpath, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
				ApplyNeededHotfix.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to one file that is rewritten on each start, so a read after a run sees only
		// that run's text, and the test waits for the child to end.
		return new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(console).start().waitFor();
	}

	int apply(String... extra) throws Exception {
		// Each switch has its value joined with no space, for example "-f" followed straight by
		// the zip path.
		List<String> args = new ArrayList<String>(Arrays.asList("-l" + log, "-f" + zip, "-d" + dir));
		args.addAll(Arrays.asList(extra));
		return run(System.getProperty("java.class.path"), args.toArray(new String[0]));
	}

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipsIntoTheDirectory() throws Exception {
		writeZip("conf/", null, "conf/a.txt", "alpha", "lib/deep/b.txt", "beta");
		assertEquals(0, apply("-v8-0"));
		assertEquals("alpha", read(new File(dir, "conf/a.txt")));
		assertEquals("beta", read(new File(dir, "lib/deep/b.txt")));
		assertTrue(read(log).contains("Extracting: lib/deep/b.txt"));
	}

	@Test
	public void testOnlyWritesNothing() throws Exception {
		writeZip("conf/", null, "conf/a.txt", "alpha");
		assertEquals(0, apply("-v8-0", "-t"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void consoleSwitches() throws Exception {
		writeZip("a.txt", "alpha");
		assertEquals(0, apply("-v8-0", "-t", "-D"));
		assertTrue(read(console).contains("Extracting: a.txt"));
		assertEquals(0, apply("-v8-0", "-h"));
		assertTrue(read(console).contains("Usage:"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void badUsageExitsTwo() throws Exception {
		writeZip("a.txt", "alpha");
		String cp = System.getProperty("java.class.path");
		// This call leaves out -d and expects exit code 2.
		assertEquals(2, run(cp, "-l" + log, "-v8-0", "-f" + zip, "-t"));
		assertEquals(2, apply("-v"));
		assertEquals(2, apply("-v8-0", "-x"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void entryOutsideTheDirectoryFails() throws Exception {
		// Resolved against dir, this name would land in the temporary root, one level up.
		writeZip("../escaped.txt", "evil");
		assertEquals(2, apply("-v8-0"));
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void errorFileNameHoldsTheTime() throws Exception {
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
		String before = "ApplyNeededHotfix_" + stamp.format(new Date()) + ".log";
		String name = new ApplyNeededHotfix().getErrorFileName();
		String after = "ApplyNeededHotfix_" + stamp.format(new Date()) + ".log";
		assertTrue(name, name.matches("ApplyNeededHotfix_\\d{14}\\.log"));
		// The fourteen digits are fixed width, so comparing the strings orders them by time and
		// puts the name between the two stamps.
		assertTrue(name, before.compareTo(name) <= 0 && name.compareTo(after) <= 0);
	}

	// the stand-in psdi.util.Version in stubs/ holds level 7-1
	@Test
	public void sameLevelIsSkippedUnlessForced() throws Exception {
		writeZip("conf/a.txt", "alpha");
		// The psdi.util.Version built with the tests holds 7-1, so an equal level gives exit 1 and
		// extracts nothing.
		assertEquals(1, apply("-v7-1"));
		assertEquals(0, dir.list().length);
		assertTrue(read(log).contains("*** Hotfix 7-1 has already been applied."));
		assertEquals(0, apply("-v7-1", "-F"));
		assertEquals("alpha", read(new File(dir, "conf/a.txt")));
		// parts compare as whole numbers: 7-10 is later than 7-1
		assertEquals(0, apply("-v7-10"));
	}

	@Test
	public void withoutVersionClassAlwaysUnzips() throws Exception {
		writeZip("conf/a.txt", "alpha");
		// The class path is only the location ApplyNeededHotfix was loaded from, so
		// psdi.util.Version cannot be found and level 1-0 still unzips.
		String toolOnly = new File(ApplyNeededHotfix.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		assertEquals(0, run(toolOnly, "-l" + log, "-v1-0", "-f" + zip, "-d" + dir));
		assertEquals("alpha", read(new File(dir, "conf/a.txt")));
	}
}
