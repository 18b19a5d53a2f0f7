/*
 * Linux FilePermissionInfo that does its work by running ls, cp, mkdir, chmod and chown as child
 * processes and reading their output, standard error included. get lists a directory with ls -alh
 * and parses each kept line into a FilePermission. addToCopyBatch queues a file and its
 * permissions. batchCopyTo then copies all queued files with a single cp, and batchSet runs chmod
 * and chown on each copy.
 * The queues are never cleared, so the caller uses one instance per directory.
 */
package de.welvera.copyleft.filepermission;

import de.welvera.copyleft.CopyLeftConsole;
import de.welvera.copyleft.utils.Array;
import de.welvera.copyleft.utils.UnixFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class LinuxFilePermissionInfo implements FilePermissionInfo
{
	private FilePermission[] fps;
	/**
	 * Maps a tool name to its absolute command line; extra words are split off as arguments by
	 * command().
	 */
	private HashMap tools = new HashMap();
	private HashSet excludeHash = new HashSet();
	private HashSet toCopy = new HashSet();
	private HashSet toSetPermission = new HashSet();

	public LinuxFilePermissionInfo(HashSet excludeHash) throws IOException
	{
		getToolSet();

		this.excludeHash = excludeHash;

		this.excludeHash.add(".");
		this.excludeHash.add("..");
	}

	/**
	 * Counts plain files recursively with java.io listing rather than ls. Excluded names are
	 * neither counted nor descended into.
	 */
	public int count(File folder)
	{
		int out = 0;
		File[] files = folder.listFiles();

		// An unreadable directory lists as null and counts as empty.
		if (files == null)
			return out;

		for (File file : files)
		{
			if (!excludeHash.contains(file.getName()))
			{
				if (file.isDirectory())
				{
					out += count(file);
				}
				else
				{
					out++;
				}
			}
		}

		return out;
	}

	public void addToCopyBatch(File file, FilePermission fp)
	{
		toSetPermission.add(fp);
		toCopy.add(file.getAbsolutePath());

		CopyLeftConsole.getSPTInstance().updateCompleted(1);
	}

	/**
	 * Builds one cp argument list ending in the destination with a trailing slash. Two queued
	 * files give ["/bin/cp", "--", "/s/a", "/s/b", "/d/"]. Queued paths sit in a HashSet, so
	 * duplicates collapse and their order is arbitrary.
	 */
	public void batchCopyTo(File destination) throws IOException
	{
		String desFile = destination.getAbsolutePath();

		if (toCopy.size() > 0)
		{
			String[] files = new String[toCopy.size() + 1];
			int i = 0;
			for (Object o : toCopy)
			{
				files[i++] = o.toString();
			}
			files[i] = desFile + "/";
			run(command("cp", files));
		}
	}

	public void batchSet(File destination)  throws IOException
	{
		for (Object o : toSetPermission.toArray())
		{
			FilePermission fp = (FilePermission)o;

			set(new File(destination.getAbsolutePath() + File.separator + fp.getName()), fp);
		}
	}

	public void copy(File source, File destination) throws IOException
	{
		String srcFile = source.getAbsolutePath();
		String desFile = destination.getAbsolutePath();

		String[] command = command("cp", srcFile, desFile);

		CopyLeftConsole.getSPTInstance().updateCompleted(1);
		run(command);
	}

	/**
	 * mkdir -p accepts an existing directory. The result is false only when an output line ends
	 * with "Permission denied".
	 */
	public boolean mkDir(File directory) throws IOException
	{
		String[] command = command("mkdir", directory.getAbsolutePath());
		String[] outputs = run(command);

		for (String output : outputs)
		{
			if(output.endsWith("Permission denied"))
				return false;
		}

		return true;
	}

	/**
	 * Keeps the last listing in fps. FilterFiles drops blank, excluded and short lines before
	 * parsing.
	 */
	public FilePermission[] get(File file) throws IOException
	{
		String fileName = file.getAbsolutePath();
		String[] command = command("ls", fileName);
		Object[] outputs = FilterFiles(run(command));
		fps = new FilePermission[outputs.length];

		for (int i = 0; i < outputs.length; i++)
		{
			fps[i] = parseLine(outputs[i].toString());
		}
		return fps;
	}

	public void set(File file, FilePermission fp)  throws IOException
	{
		String fileName = file.getAbsolutePath();
		String[] command;

		command = command("chmod", fp.getRightsString(), fileName);
		run(command);

		command = command("chown", fp.getOwnerString(), fileName);
		run(command);
	}

	/**
	 * Splits the stored tool string on whitespace and inserts "--" so the following paths are not
	 * read as options. command("mkdir", "/d/x") yields ["/bin/mkdir", "-p", "--", "/d/x"].
	 */
	private String[] command(String tool, String... args)
	{
		String[] base = tools.get(tool).toString().trim().split("\\s+");
		String[] out = new String[base.length + 1 + args.length];
		System.arraycopy(base, 0, out, 0, base.length);
		out[base.length] = "--";
		System.arraycopy(args, 0, out, base.length + 1, args.length);
		return out;
	}

	/**
	 * Reads the mode column at fixed offsets: for "drwxr-xr-x", positions 1-3, 4-6 and 7-9 give
	 * "rwx", "r-x" and "r-x".
	 */
	private FilePermission parseLine(String line)
	{
		FilePermission nfp = new FilePermission();

		nfp.setName(UnixFile.getFileName(line));

		nfp.setOwnerRights(UnixFile.permToInt(line.substring(1, 4)));
		nfp.setGroupRights(UnixFile.permToInt(line.substring(4, 7)));
		nfp.setWorldRights(UnixFile.permToInt(line.substring(7, 10)));

		nfp.setGroup(UnixFile.getGroup(line));
		nfp.setOwner(UnixFile.getOwner(line));

		return nfp;
	}

	private String[] run(String command) throws IOException
	{
		return run(command.trim().split("\\s+"));
	}

	/**
	 * Polls until the process exits, draining its output to end of stream each pass; standard error
	 * is merged into standard output, so mkDir sees mkdir's messages and a full error pipe cannot
	 * block the child. No output still returns a one-element array holding an empty string.
	 */
	private String[] run(String[] command) throws IOException
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuffer output = new StringBuffer();

		BufferedReader stdInput
				= new BufferedReader(new InputStreamReader(p.getInputStream()));

		String s;
		do
		{
			while ((s = stdInput.readLine()) != null)
			{
				output.append(s + System.getProperty("line.separator"));
			}
		}
		while (!procDone(p));
		stdInput.close();
		return output.toString().split(System.getProperty("line.separator"));
	}

	public static void debug(String line)
	{
		line = line.replace("  ", " ");
		System.out.println("split \\t: " + Array.toString(line.split("\t")));
		System.out.println("split \" \": " + Array.toString(line.split(" ")));
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running.
	 */
	private boolean procDone(Process p)
	{
		try
		{
			p.exitValue();
			return true;
		}
		catch (IllegalThreadStateException e)
		{
		}
		return false;
	}

	private void getToolSet()
	{
		tools.put("chmod", "/bin/chmod");
		tools.put("chown", "/bin/chown");
		tools.put("ls", "/bin/ls  -alh"); // no symbolic links resolving (-l) !!!
		tools.put("lsR", "/bin/ls  -alhR"); // no symbolic links resolving (-l) !!!
		tools.put("du", "/usr/bin/du");
		tools.put("cp", "/bin/cp");
		tools.put("mkdir", "/bin/mkdir -p");
	}

	private Object[] FilterFiles(String[] outputs)
	{
		ArrayList result = new ArrayList();

		String filename = "";

		for (String output : outputs)
		{
			filename = UnixFile.getFileName(output).trim();
			// The length check guarantees that parseLine's substring(7, 10) is in range.
			if (!filename.equals("")
					&& !excludeHash.contains(filename)
					&& output.length() >= 10)
			{
				result.add(output);
			}
		}

		return result.toArray();
	}
}
