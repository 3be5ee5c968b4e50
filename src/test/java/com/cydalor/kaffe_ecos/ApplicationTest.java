/*
 * Runs Application in a separate JVM for each case and checks its exit status and captured output.
 * props writes key/value pairs to a temporary properties file and returns its file: URL. launch
 * starts java from the current java.home with that URL, the target directory as java.library.path
 * and a kaffe.embedded flag. It captures stdout and stderr in temporary files. Echo and Trap are
 * the programs named in those properties.
 */
package com.cydalor.kaffe_ecos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Runs the launcher as a user does: a VM of its own, a properties file, the stand-in native
 * library from target/ on java.library.path
 */
public class ApplicationTest {
	/**
	 * Class names used both as property values and inside the messages the tests expect.
	 */
	static final String ECHO = Echo.class.getName();
	static final String TRAP = Trap.class.getName();

	/** Prints its thread and arguments; fails when it gets none */
	public static class Echo {
		public static void main(String[] args) {
			// Throwing on empty args lets a test check how the launcher reports a program that
			// fails, by naming Echo with no arguments.
			if (args.length == 0)
				throw new IllegalStateException("no arguments");
			System.out.println(Thread.currentThread().getName() + " got " + String.join("|", args));
		}
	}

	/** Writes through the target's console, then traps into its debugger */
	public static class Trap {
		public static void main(String[] args) {
			// args[0] is read unchecked, so any test naming Trap must also set mainArgsKey.
			BreakPoint.print("console: " + args[0] + "\n");
			BreakPoint.breakPoint();
		}
	}

	static class Run {
		int status;
		String out, err;
	}

	/** Writes the properties (key, value, ...) to a file and gives its file: URL */
	static String props(String... keyValues) throws Exception {
		File file = File.createTempFile("kaffe_ecos", ".props");
		file.deleteOnExit();
		Properties p = new Properties();
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
		// keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		OutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
		return file.toURI().toString();
	}

	/** Starts Application with the URL as its argument, or with none when url is null */
	static Run launch(String classpath, boolean embedded, String url) throws Exception {
		// The relative paths (target, target/classes) resolve against the working directory, so
		// the tests must run from the project root.
		ProcessBuilder command = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=target", "-Dkaffe.embedded=" + embedded, "-cp", classpath, Application.class.getName());
		if (url != null)
			command.command().add(url);
		File out = File.createTempFile("kaffe_ecos", ".out");
		File err = File.createTempFile("kaffe_ecos", ".err");
		out.deleteOnExit();
		err.deleteOnExit();
		Run run = new Run();
		// Output goes to files, not pipes, so a child that writes a lot cannot block on an unread
		// pipe while waitFor waits. Both files are read only after it exits.
		run.status = command.redirectOutput(out).redirectError(err).start().waitFor();
		run.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		run.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		return run;
	}

	static Run launch(String... keyValues) throws Exception {
		// Both class directories are on the class path, so Echo and Trap load without any
		// classpath property.
		return launch("target/classes" + File.pathSeparator + "target/test-classes", true, props(keyValues));
	}

	@Test
	public void mainRunsWithItsArguments() throws Exception {
		// mainArgsKey "a b" becomes args {"a","b"}, so Echo, running on the main thread, prints
		// "main got a|b" just before the farewell line.
		Run run = launch(Application.mainKey, ECHO, Application.mainArgsKey, "a b");
		assertTrue(run.out, run.out.startsWith("Welcome to Kaffe/eCos world"));
		assertTrue(run.out, run.out.endsWith("main got a|b\nGood bye Kaffe/eCos world\n"));
		assertEquals(run.err, 0, run.status);
	}

	@Test
	public void argumentsSplitOnWhitespaceOnly() {
		// Runs of spaces and tabs split; leading and trailing whitespace yields no empty token,
		// and commas stay inside a token. Null gives an empty array.
		assertArrayEquals(new String[] { "-v", "a,b", "c" }, Application.buildArgs(" -v  a,b\tc "));
		assertEquals(0, Application.buildArgs(null).length);
	}

	@Test
	public void unreadablePropertiesEndWithLoadingError() throws Exception {
		// with no argument the target's /java/kaffe_ecos.props is read, which this machine lacks
		Run byDefault = launch("target/classes", true, null);
		Run byUrl = launch("target/classes", true, "file:target/no-such.props");
		for (Run run : new Run[] { byDefault, byUrl }) {
			assertEquals(1, run.status);
			assertTrue(run.err, run.err.startsWith("loading error:"));
		}
		// The loading error names the default path it tried.
		assertTrue(byDefault.err, byDefault.err.contains(Application.defaultPropertyFile));
	}

	@Test
	public void backgroundProgramsRunInThreadsOfTheirOwn() throws Exception {
		// The list splits on the comma with surrounding whitespace dropped. Object has no main and
		// is reported, while Echo still runs on a Thread-N thread with "x y" from its .args key.
		Run run = launch(Application.backgroundKey, "java.lang.Object,\t " + ECHO,
				Application.backgroundKey + "." + ECHO + ".args", "x y",
				Application.mainKey, ECHO, Application.mainArgsKey, "m");
		assertTrue(run.out, run.out.matches("(?s).*\nThread-\\d+ got x\\|y\n.*"));
		assertTrue(run.out, run.out.contains("\nmain got m\n"));
		assertTrue(run.err, run.err.contains("No Such Method :java.lang.Object#main(String[])"));
		// background programs alone, with no main program
		run = launch(Application.backgroundKey, ECHO, Application.backgroundKey + "." + ECHO + ".args", "z");
		assertTrue(run.out, run.out.contains("Good bye Kaffe/eCos world\n"));
		assertEquals(run.err, 0, run.status);
	}

	@Test
	public void badProgramsAreReportedAndTheLauncherGoesOn() throws Exception {
		// The unknown class and Echo's exception on no arguments are both only reported; the
		// launcher still exits 0.
		Run run = launch(Application.backgroundKey, "no.such.Program", Application.mainKey, ECHO);
		assertTrue(run.err, run.err.contains("class not found:no.such.Program"));
		assertTrue(run.err, run.err.contains("Invoke Exception :" + ECHO + "#main(String[])"));
		assertTrue(run.out, run.out.endsWith("Good bye Kaffe/eCos world\n"));
		assertEquals(0, run.status);
	}

	@Test
	public void classpathEntryReachesAProgramOutsideTheClassPath() throws Exception {
		// Only target/classes is on the class path, so Echo can load only through the classpathKey
		// entry.
		Run run = launch("target/classes", true, props(Application.classpathKey, "target/test-classes",
				Application.mainKey, ECHO, Application.mainArgsKey, "found"));
		assertTrue(run.out, run.out.contains("add classpth success:target/test-classes\n"));
		assertTrue(run.out + run.err, run.out.contains("\nmain got found\n"));
	}

	@Test
	public void classpathIsRefusedAtAFailedEntryOrOffTheTarget() throws Exception {
		// In the first file, a missing jar precedes a valid directory, and Echo stays unfound, so
		// adding stops at the failed entry. The second is run with kaffe.embedded=false, where
		// even a valid entry fails.
		String stopped = props(Application.classpathKey, "target/no-such.jar:target/test-classes", Application.mainKey, ECHO);
		String unstopped = props(Application.classpathKey, "target/test-classes", Application.mainKey, ECHO);
		for (Run run : new Run[] { launch("target/classes", true, stopped), launch("target/classes", false, unstopped) }) {
			assertTrue(run.out, run.out.contains("add classpth failed:"));
			assertTrue(run.err, run.err.contains("class not found:" + ECHO));
		}
	}

	@Test
	public void programsReachTheConsoleAndTheDebugger() throws Exception {
		Run run = launch(Application.mainKey, TRAP, Application.mainArgsKey, "hi");
		// Console text lands on stdout before the farewell; the breakpoint is reported on stderr.
		assertTrue(run.out, run.out.contains("\nconsole: hi\nGood bye"));
		assertTrue(run.err, run.err.contains("breakpoint reached"));
	}
}
