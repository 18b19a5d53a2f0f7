/*
 * Command-line entry point that copies a source directory tree into a destination directory,
 * optionally timing the run and reapplying owner, group and mode bits. The constructor runs every
 * step in a fixed order: it registers the option keys, requires --src and --dst, parses the
 * arguments into parameterHash, the flags and excludeHash, then checks or creates the folders and
 * copies. Copying picks a FilePermissionInfo from the os.name property and counts the files to
 * size the shared progress bar. It then starts that bar on its own thread and walks the tree
 * recursively, copying each directory's plain files as one batch. The progress display and the log
 * file handler are static singletons, each created on first use.
 */
package de.welvera.copyleft;

import de.welvera.copyleft.filepermission.FilePermission;
import de.welvera.copyleft.filepermission.FilePermissionInfo;
import de.welvera.copyleft.filepermission.LinuxFilePermissionInfo;
import de.welvera.copyleft.filepermission.MacOSFilePermissionInfo;
import de.welvera.copyleft.utils.Array;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CopyLeftConsole
{
	private final static String PARA_SRC_FOLDER = "--src";
	private final static String PARA_DEST_FOLDER = "--dst";
	private final static String PARA_WITHOUT = "--without";
	private final static String PARA_TIMED = "--timed";
	private final static String PARA_PERMS = "--perms";
	private final static String PARA_DEBUG = "--debug";

	private static Logger LOG = Logger.getLogger(CopyLeftConsole.class.getName());
	private static FileHandler LOG_HANDLER = null;

	/**
	 * Maps an option key such as --src to the single value that followed it on the command line.
	 */
	private HashMap parameterHash = new HashMap();
	/**
	 * Recognised option keys; any argument found here starts a new key instead of being stored as
	 * a value.
	 */
	private HashSet keyHash = new HashSet();
	/**
	 * Names skipped when counting and listing, filled from the --without values; the Linux
	 * implementation keeps this same set and adds "." and ".." to it.
	 */
	private HashSet excludeHash = new HashSet();

	private File sourceFolder = null;
	private File destinationFolder = null;

	private boolean timed = false;
	private boolean perms = false;
	private boolean debug = false;

	private static ShowProgressThread SPT = null;

	/**
	 * Raw os.name value, compared exactly against "Mac OS X" and "Linux".
	 */
	private final String platform;

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		new CopyLeftConsole(args);
	}

	public CopyLeftConsole(String[] args)
	{
		// populate KeyHash
		keyHash.add(PARA_DEST_FOLDER);
		keyHash.add(PARA_SRC_FOLDER);
		keyHash.add(PARA_WITHOUT);
		keyHash.add(PARA_TIMED);
		keyHash.add(PARA_PERMS);
		keyHash.add(PARA_DEBUG);

		// init Platform
		platform = System.getProperty("os.name");
		
		LOG.log(Level.FINEST, "detecting: " + platform);

		// check Paramerer SRC and DST
		if (!Array.contains(args, PARA_SRC_FOLDER) || !Array.contains(args, PARA_DEST_FOLDER))
			showHelpAndExit();

		// parse the command line array
		parseParameter(args);

		try
		{
			if (debug)
			{
				LOG.setLevel(Level.FINEST);
				LOG.addHandler(getLogHandler());
			}

			// check for the two right paramters and ask for the target directory in case of
			checkFolders();

			// timed is set by parseParameter when --timed appears anywhere in the arguments.
			if (timed)
				timedCopy();
			else
				copy();
		}
		catch (InterruptedException ex)
		{
			LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
		catch (FileNotFoundException ex)
		{
			LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
		catch (IOException ex)
		{
			LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);

		}
	}

	/**
	 * Walks the arguments once, remembering the last key in currKey. A non-key argument after a
	 * key becomes that key's value and resets currKey. Once the previous key was --without, every
	 * following non-key argument is appended to parameters until another key appears. Example:
	 * "--src a --dst b --without x y" yields parameterHash {--src=a, --dst=b} and parameters " x
	 * y".
	 */
	private void parseParameter(String[] args)
	{
		// Fewer than four arguments cannot hold both --src and --dst with their values.
		if (args.length < 4)
			showHelpAndExit();

		String currKey = "";
		String parameters = "";
		Boolean withoutMode = false;

		for (String parameter : args)
		{
			// Checked at the start of the next iteration, so the --without key itself is never
			// taken as an exclude.
			if (currKey.equals(PARA_WITHOUT))
				withoutMode = true;

			if (currKey != null && !keyHash.contains(parameter) && !withoutMode)
			{
				System.out.println("adding: " + currKey + " => " + parameter);
				parameterHash.put(currKey, parameter);			
				currKey = "";
			}
			else
			{
				if (keyHash.contains(parameter))
				{
					// Any new key ends the exclude list.
					if (withoutMode)
						withoutMode = false;

					if (parameter.equals(CopyLeftConsole.PARA_TIMED))
						timed = true;
					if (parameter.equals(CopyLeftConsole.PARA_PERMS))
						perms = true;
					if (parameter.equals(CopyLeftConsole.PARA_DEBUG))
						debug = true;

					currKey = parameter;
				}
				else
				{
					if (withoutMode)
						parameters = parameters + " " + parameter;
					else
						System.out.println(parameter);
				}
			}
		}

		parseExcludes(parameters);
		System.out.println("adding: " + PARA_WITHOUT + " => " + parameters + "");
	}

	/**
	 * Returns a fresh instance on every call, so copyDir gets a new, empty batch for each
	 * directory. Any platform other than the two exact names gets EmptyFilePermissionInfo.
	 */
	public FilePermissionInfo getFilePermissionInfo() throws IOException
	{
		if (platform.equals("Mac OS X"))
		{
			return new MacOSFilePermissionInfo(excludeHash);
		}
		else
		{
			if(platform.equals("Linux"))
			{
				return new LinuxFilePermissionInfo(excludeHash);
			}
		}
		return new EmptyFilePermissionInfo();
	}

	/**
	 * Created on the first call only and then reused; it writes to a file named after this class
	 * plus ".log" in the working directory.
	 */
	public static Handler getLogHandler() throws IOException
	{
		if (LOG_HANDLER == null)
			LOG_HANDLER = new FileHandler(CopyLeftConsole.class.getName() + ".log");
		return LOG_HANDLER;
	}

	private void parseExcludes(String parameters)
	{
		// The character class matches '{', '|', ',' and '}', so "{a,b}" becomes " a b ". The split
		// on single spaces also yields empty tokens, which are trimmed and added too.
		String excludeString = parameters.replaceAll("[{|,|}]", " ");
		String[] excludes = excludeString.split(" ");
		for (String exclude : excludes)
		{
			excludeHash.add(exclude.trim());
		}
	}

	/**
	 * Elapsed time is truncated to whole seconds before being split; 3725 s prints as 1h, 2m, 5s.
	 */
	private void timedCopy() throws IOException, InterruptedException
	{
		System.out.println("\nStarting timed Copy:");
		long start = System.currentTimeMillis();
		copy();
		long ende = System.currentTimeMillis();

		long run = (ende - start)/1000;

		System.out.println("\n\ntook " 
			+ (run / 3600) + "h, " 
			+ ((run % 3600)/60) + "m, " 
			+ (run%60) + "s \n");
	}

	/**
	 * The total must be set before the progress thread starts so the first redraw has a
	 * denominator. stop() afterwards forces the bar to full, also when copying fails, so the
	 * progress thread always ends.
	 */
	private void copy() throws IOException, InterruptedException
	{
		System.out.println("Starting: Copying from " + sourceFolder.getAbsolutePath() + " to " + destinationFolder.getAbsolutePath() + "\n");
		Thread t = new Thread(getSPTInstance());
		FilePermissionInfo fpi = getFilePermissionInfo();

		LOG.log(Level.FINEST, "excluding: " + excludeHash.toString());
		getSPTInstance().setTotal(fpi.count(sourceFolder));

		t.start();
		try
		{
			copyDir(sourceFolder, destinationFolder);
		}
		finally
		{
			getSPTInstance().stop();
		}
	}

	/**
	 * Subdirectories are created and copied depth-first as they are met in the listing. Plain
	 * files are only queued, then copied into dstDirectory by one batch call after the loop. When
	 * --perms is set, their recorded modes and owners are applied after that. Directories that
	 * fail mkDir are logged and skipped with their contents.
	 */
	private void copyDir(File srcDirectory, File dstDirectory) throws FileNotFoundException, IOException
	{
		File target = null;
		File src = null;
		FilePermissionInfo fpi = getFilePermissionInfo();
		FilePermission[] fps = fpi.get(srcDirectory);

		for (FilePermission fp : fps)
		{
			src = new File(srcDirectory.getAbsolutePath() + File.separator + fp.getName());
			target = new File(dstDirectory.getAbsolutePath() + File.separator + fp.getName());
			// Must come before isDir(), which queries the attached File rather than any stored
			// flag.
			fp.setFile(src);
			if (fp.isDir())
			{
				if (fpi.mkDir(target))
				{
					LOG.log(Level.FINEST, "creating ../" + target.getName());
					copyDir(src, target);
				}
				else
				{
					LOG.log(Level.SEVERE, "cannot create DIR: |" + target.getAbsolutePath() + "|");
				}
			}
			else
			{
				fpi.addToCopyBatch(src, fp);
			}
		}
		fpi.batchCopyTo(dstDirectory);
		if (perms)
		{
			fpi.batchSet(dstDirectory);
		}
	}

	public static ShowProgressThread getSPTInstance()
	{
		if (SPT == null)
			SPT = new ShowProgressThread();

		return SPT;
	}

	/**
	 * The source must exist, or the program prints help and exits. A missing destination triggers
	 * a prompt: only "y" or "Y" creates it, and any other answer exits.
	 */
	private void checkFolders()
	{
		// check source folder
		File srcFolder = new File(parameterHash.get(CopyLeftConsole.PARA_SRC_FOLDER).toString());
		if (!srcFolder.exists())
		{
			System.out.println("\n" + srcFolder.getAbsolutePath() + " does not exists!\n");
			showHelpAndExit();
		}

		sourceFolder = srcFolder;

		// check destination folder
		File dstFolder = new File(parameterHash.get(CopyLeftConsole.PARA_DEST_FOLDER).toString());
		if (!dstFolder.exists())
		{
			System.out.println("\n" + dstFolder.getAbsolutePath() + " does not exists! Create it now? (Y/N)");

			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

			String createQuestion = null;

			try
			{
				createQuestion = br.readLine();

				if (createQuestion.toLowerCase().equals("y"))
				{
					createFolder(dstFolder);
				}
				else
				{
					showHelpAndExit();
				}
			}
			catch (IOException ioe)
			{
				LOG.log(Level.SEVERE, "IO error trying to read comand!", ioe);
				System.exit(1);
			}
		}

		destinationFolder = dstFolder;
	}

	/**
	 * mkdirs also creates any missing parent directories.
	 */
	private void createFolder(File folder)
	{
		if (!folder.exists())
		{
			folder.mkdirs();
			LOG.log(Level.FINEST, folder.getAbsolutePath() + " was successfully created!");
		}
	}

	/**
	 * Exits with status 1; used both for missing arguments and for a rejected or missing folder.
	 */
	private void showHelpAndExit()
	{
		System.out.println(
			"\ncopyleft --src <srcdir> --dst <dstdir> [ --timed ] [ --perms ] [ --debug ] [ --without < file> | --without {<file1>, <file2>} ]\n");

		System.exit(1);
	}
}
