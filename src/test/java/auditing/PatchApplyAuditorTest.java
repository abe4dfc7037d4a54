/*
 * Exercises the auditor end to end by launching it in a child JVM with a patch inventory, a
 * product inventory and a log directory. Each test then checks the exit code, the merged console
 * text kept in out, and the PATCH_audit.log file. Every test writes small XML files under the
 * temporary folder, and run must be called before out is read.
 */
package auditing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as its users do, in a child JVM, since it ends in System.exit.
public class PatchApplyAuditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the merged output of the latest run, and each call overwrites it.
	 */
	private String out;

	/**
	 * Parent directories are created first, so a nested path such as the patch layout needs only
	 * one call.
	 */
	private File write(String path, String xml) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), xml);
		return file;
	}

	/**
	 * The fixed path puts the file under COMP and PATCH segments, which is why results read
	 * COMP:PATCH and the log is named PATCH_audit.log.
	 */
	private File patch(String xml) throws Exception {
		return write("COMP/a/PATCH/b/c/inventory.xml", xml);
	}

	private File logDir(String name) {
		File dir = new File(tmp.getRoot(), name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Uses the running JVM's java binary and the directory or jar that PatchApplyAuditor was
	 * loaded from as the classpath. The output is read to its end before waitFor, so a full pipe
	 * cannot stall the child, and stderr is merged so error messages also land in out.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				new File(PatchApplyAuditor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"auditing.PatchApplyAuditor"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		out = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private int audit(File patch, File product, File logs) throws Exception {
		return run("-patchInventoryFile=" + patch, "-productInventoryFile=" + product, "-auditLogDir=" + logs);
	}

	private String log(File logs) throws Exception {
		return Files.readString(new File(logs, "PATCH_audit.log").toPath());
	}

	@Test
	public void patchApplied() throws Exception {
		File logs = logDir("logs");
		File patch = patch("<patch><base_bugs><bug number=\"1\"/><bug number=\"2\"/></base_bugs></patch>");
		File product = write("product.xml", "<inventory><bugs><bug id=\"2\"/><bug id=\"1\"/></bugs></inventory>");
		// The product lists the bugs in the order 2, 1, yet it still covers 1 and 2, so order does
		// not matter.
		assertEquals(0, audit(patch, product, logs));
		assertTrue(log(logs).contains("Input command: java -cp "));
		assertTrue(log(logs).contains("auditing.jar auditing.PatchApplyAuditor -patchInventoryFile=" + patch));
	}

	@Test
	public void patchNotFound() throws Exception {
		File logs = logDir("logs");
		File patch = patch("<patch><base_bugs><bug number=\"1\"/><bug number=\"2\"/></base_bugs></patch>");
		File product = write("product.xml", "<inventory><bugs><bug id=\"1\"/></bugs></inventory>");
		// Exit code 2 marks missing bugs, and only bug 2 is reported because bug 1 is present.
		assertEquals(2, audit(patch, product, logs));
		assertTrue(out, Arrays.asList(out.split("\\R")).contains("COMP:PATCH:PATCH_NOT_FOUND"));
		assertTrue(log(logs).contains("2 not present in " + product));
		assertFalse(log(logs).contains("1 not present"));
	}

	@Test
	public void badInputExitsWithFailure() throws Exception {
		File logs = logDir("logs");
		File patch = patch("<patch><base_bugs><bug number=\"1\"/></base_bugs></patch>");
		File missing = new File(tmp.getRoot(), "missing.xml");
		// Exit code 1 marks an unreadable product file.
		assertEquals(1, audit(patch, missing, logs));
		assertTrue(out, out.contains(missing + " is not accessible"));
		// Too few path segments to find the component and the patch id.
		assertEquals(1, audit(new File("/inventory.xml"), patch, logs));
	}

	@Test
	public void onlyBugsInsideTheirListCountInAnyCase() throws Exception {
		File logs = logDir("logs");
		// Bug 9 lies outside base_bugs and is ignored, and Bug under BASE_BUGS still counts, so
		// names match in any case. Bug 5 sits under other in the product rather than BUGS, so it
		// counts as missing.
		File patch = patch("<patch><bug number=\"9\"/><BASE_BUGS><Bug number=\"1\"/><bug number=\"5\"/></BASE_BUGS></patch>");
		File product = write("product.xml", "<inventory><BUGS><BUG id=\"1\"/></BUGS><other><bug id=\"5\"/></other></inventory>");
		assertEquals(2, audit(patch, product, logs));
		assertTrue(log(logs).contains("5 not present"));
		assertFalse(log(logs).contains("1 not present"));
		assertFalse(log(logs).contains("9 not present"));
	}

	@Test
	public void firstOfARepeatedKeyWinsAndValuesKeepEquals() throws Exception {
		// The '=' in the directory name shows that values keep any later '=', and the repeated key
		// naming a missing file is ignored, so the exit code is 0.
		File logs = logDir("lo=gs");
		File patch = patch("<patch><base_bugs><bug number=\"1\"/></base_bugs></patch>");
		File product = write("product.xml", "<inventory><bugs><bug id=\"1\"/></bugs></inventory>");
		assertEquals(0, run("-patchInventoryFile=" + patch, "-productInventoryFile=" + product,
				"-productInventoryFile=" + new File(tmp.getRoot(), "missing.xml"), "-auditLogDir=" + logs));
		assertTrue(new File(logs, "PATCH_audit.log").isFile());
	}
}
