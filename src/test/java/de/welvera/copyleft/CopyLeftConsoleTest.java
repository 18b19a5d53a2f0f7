/*
 * Exercises the copy console end to end on real temporary trees. Each test first builds a source
 * tree under tmp/src with write. It then either constructs CopyLeftConsole in-process through
 * copy, which returns a fresh destination, or launches it in a child JVM through start, whose exit
 * status and output are checked as one string. In-process runs cover tree copying, exclusions,
 * permissions and the debug log. Child runs cover bad arguments, the destination prompt,
 * unreadable entries and a failing batch copy. All files live under the per-test temporary
 * directory except the debug log, which is read from the working directory.
 */
package de.welvera.copyleft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyLeftConsoleTest
{
	@TempDir
	Path tmp;

	private Path write(String name, String content) throws IOException
	{
		// Every file lands under tmp/src, the directory copy and start pass as --src, and parents
		// are created so names such as "sub/deep/y.txt" build nested directories.
		Path file = tmp.resolve("src").resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	private Path copy(String... options) throws IOException
	{
		// A new dst-prefixed directory per call lets one test copy twice without the two runs
		// mixing.
		Path dst = Files.createTempDirectory(tmp, "dst");
		// The four fixed slots hold the --src and --dst pairs, and options follow from index 4, so
		// copy("--without", "x", "y") builds seven arguments.
		String[] args = new String[4 + options.length];
		args[0] = "--src";
		args[1] = tmp.resolve("src").toString();
		args[2] = "--dst";
		args[3] = dst.toString();
		System.arraycopy(options, 0, args, 4, options.length);
		new CopyLeftConsole(args);
		return dst;
	}

	/**
	 * Runs the program in a child JVM on the test class path, since its checks call System.exit,
	 * with os.name set to os. As root, the child runs without the rights to override file modes, as
	 * a plain user would. Returns the exit status, or "hung" after a minute, followed by everything
	 * it printed.
	 */
	private String start(String os, String answer, String... args) throws Exception
	{
		List<String> command = new ArrayList<>();
		if ("root".equals(System.getProperty("user.name")))
			command.addAll(List.of("setpriv", "--bounding-set=-dac_override,-dac_read_search"));
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(List.of("-Dos.name=" + os, "-cp", System.getProperty("java.class.path")));
		command.add(CopyLeftConsole.class.getName());
		command.addAll(List.of(args));
		File output = tmp.resolve("output").toFile();
		// Merging stderr into the same file lets one string hold usage text and error messages,
		// whichever stream prints them.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// The answer is written and stdin closed before waiting, so a prompt reads it, and a run
		// given "" sees end of input at once.
		p.getOutputStream().write(answer.getBytes());
		p.getOutputStream().close();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// This kills a child still running after the minute.
		p.destroyForcibly();
		return (ended ? "" + p.exitValue() : "hung") + "\n" + Files.readString(output.toPath());
	}

	@Test
	void copiesTheTree() throws IOException
	{
		write("a.txt", "a");
		// An epoch modification time and a space in the name must not stop the content from
		// arriving.
		Files.setLastModifiedTime(write("b c.txt", "old"), FileTime.fromMillis(0));
		write("sub/x.txt", "x");
		write("sub/deep/y.txt", "y");

		Path dst = copy();

		assertEquals("a", Files.readString(dst.resolve("a.txt")));
		assertEquals("old", Files.readString(dst.resolve("b c.txt")));
		assertEquals("x", Files.readString(dst.resolve("sub/x.txt")));
		assertEquals("y", Files.readString(dst.resolve("sub/deep/y.txt")));
	}

	@Test
	void leavesOutTheNamedEntries() throws IOException
	{
		write("x/inner.txt", "x");
		write("y", "y");
		write("a", "a");
		write("b/inner.txt", "b");
		write("kept/z.txt", "z");

		// The excluded names match whole entries only: "a" and "b/inner.txt" are still copied.
		Path dst = copy("--without", "x", "y");
		assertFalse(Files.exists(dst.resolve("x")));
		assertFalse(Files.exists(dst.resolve("y")));
		assertTrue(Files.exists(dst.resolve("a")));
		assertTrue(Files.exists(dst.resolve("b/inner.txt")));

		// One brace pattern excludes both names, while the unnamed kept/z.txt is copied.
		Path other = copy("--without", "{a,b}");
		assertFalse(Files.exists(other.resolve("a")));
		assertFalse(Files.exists(other.resolve("b")));
		assertEquals("z", Files.readString(other.resolve("kept/z.txt")));
	}

	@Test
	void keepsModeAndOwnerWithPerms() throws IOException
	{
		for (int i = 0; i < 8; i++)
			Files.createDirectories(tmp.resolve("src/dir" + i));
		Files.setPosixFilePermissions(write("open.sh", "p"), PosixFilePermissions.fromString("rwxrwxrwx"));
		Path owned = write("owned", "o");
		boolean root = "root".equals(System.getProperty("user.name"));
		// Only root can hand the file to user bin, so owner and group are checked only as root.
		if (root)
		{
			UserPrincipalLookupService users = owned.getFileSystem().getUserPrincipalLookupService();
			PosixFileAttributeView view = Files.getFileAttributeView(owned, PosixFileAttributeView.class);
			view.setOwner(users.lookupPrincipalByName("bin"));
			view.setGroup(users.lookupPrincipalByGroupName("bin"));
		}

		Path dst = copy("--perms");

		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(dst.resolve("open.sh"))));
		if (root)
		{
			PosixFileAttributeView view = Files.getFileAttributeView(dst.resolve("owned"), PosixFileAttributeView.class);
			assertEquals("bin", view.getOwner().getName());
			assertEquals("bin", view.readAttributes().group().getName());
		}
	}

	@Test
	void writesTheDebugLog() throws IOException
	{
		write("sub/a.txt", "a");
		copy("--debug");
		// The log file name is relative, so it is read from the working directory rather than the
		// temp tree.
		String log = Files.readString(Path.of(CopyLeftConsole.class.getName() + ".log"));
		assertTrue(log.contains("excluding: "), log);
		assertTrue(log.contains("creating ../sub"), log);
	}

	@Test
	void refusesWrongArgumentsAndADeclinedDestination() throws Exception
	{
		write("a.txt", "a");
		String src = tmp.resolve("src").toString();
		String dst = tmp.resolve("dst").toString();
		String help = "copyleft --src <srcdir> --dst <dstdir>";
		// The mistakes are a missing --dst flag, --dst without a value, a missing source, and
		// valid arguments whose missing destination is declined with "n"; each must exit 1 with
		// usage text and leave dst uncreated.
		String[][] mistakes = {
			{ "--src", src, dst },
			{ "--src", src, "--dst" },
			{ "--src", tmp.resolve("missing").toString(), "--dst", dst },
			{ "--src", src, "--dst", dst },
		};
		for (String[] args : mistakes)
		{
			String run = start("Linux", "n\n", args);
			assertTrue(run.startsWith("1\n") && run.contains(help), run);
			assertFalse(Files.exists(tmp.resolve("dst")), run);
		}
	}

	@Test
	void createsTheDestinationWhenAnsweredYes() throws Exception
	{
		write("sub/a.txt", "a");
		// "y" accepts creating the missing destination, and --timed must report hours and minutes,
		// both zero for so short a run.
		String run = start("Linux", "y\n", "--src", tmp.resolve("src").toString(), "--dst", tmp.resolve("dst").toString(), "--timed");
		assertTrue(run.startsWith("0\n") && run.contains("took 0h, 0m, "), run);
		assertEquals("a", Files.readString(tmp.resolve("dst/sub/a.txt")));
	}

	@Test
	void copiesWhatItMayReadAndSkipsWhatItMayNot() throws Exception
	{
		write("a.txt", "a");
		// The directory loses all permissions after f is written inside it, so its contents cannot
		// be listed.
		Files.setPosixFilePermissions(write("locked/f", "f").getParent(), PosixFilePermissions.fromString("---------"));
		for (int i = 0; i < 1000; i++)
			Files.setPosixFilePermissions(write("unreadable" + i, "u"), PosixFilePermissions.fromString("---------"));
		write("sub/inner/i.txt", "i");
		for (String os : new String[] { "Linux", "Mac OS X" })
		{
			// A read-only dst/sub makes creating sub/inner fail; the run must still exit 0, report
			// that directory and copy a.txt, under both os.name values.
			Path dst = Files.createDirectories(tmp.resolve(os + "/sub"));
			Files.setPosixFilePermissions(dst, PosixFilePermissions.fromString("r-xr-xr-x"));
			String run = start(os, "", "--src", tmp.resolve("src").toString(), "--dst", dst.getParent().toString());
			assertTrue(run.startsWith("0\n") && run.contains("cannot create DIR: |" + dst.resolve("inner")), run);
			assertEquals("a", Files.readString(dst.resolveSibling("a.txt")));
		}
	}

	@Test
	void endsWhenTheBatchCopyFails() throws Exception
	{
		// Nine thousand names of about 244 characters, over two million in all, are expected to
		// produce "Argument list too long" while the run still exits 0.
		for (int i = 0; i < 9000; i++)
			write("n".repeat(240) + i, "");
		String run = start("Linux", "", "--src", tmp.resolve("src").toString(), "--dst", Files.createDirectory(tmp.resolve("dst")).toString());
		assertTrue(run.startsWith("0\n") && run.contains("Argument list too long"), run);
	}
}
