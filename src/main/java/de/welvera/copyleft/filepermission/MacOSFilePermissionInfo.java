/*
 * Reads and applies Unix permissions and ownership by running system tools as child processes and
 * parsing their text output. Each tool key maps to a fixed path plus default flags; command()
 * appends arguments and run() returns the merged stdout and stderr as lines. get() lists a path
 * with ls, FilterFiles drops header and excluded lines, and parseLine turns each remaining line
 * into a FilePermission through UnixFile. Files are copied singly with copy(), or queued with
 * addToCopyBatch and sent by batchCopyTo in one cp call, after which batchSet reapplies the saved
 * permissions to the copies.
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
import java.util.logging.Logger;

public class MacOSFilePermissionInfo implements FilePermissionInfo {
    private static Logger LOG = Logger.getLogger(MacOSFilePermissionInfo.class.getName());

    /**
     * Holds the result of the latest get() call and is replaced on every call.
     */
    private FilePermission[] fps;
    private HashMap tools = new HashMap();
    private HashSet excludeHash = new HashSet();

    private HashSet toCopy = new HashSet();
    private HashSet toSetPermission = new HashSet();


    /**
     * The caller's set object itself is kept, so it gains "." and ".." as well.
     */
    public MacOSFilePermissionInfo(HashSet excludeHash) throws IOException {
        getToolSet();
        this.excludeHash=excludeHash;
        this.excludeHash.add(".");
        this.excludeHash.add("..");
    }

    /**
     * Values are split on whitespace in command(), so the double spaces in the ls entries still
     * yield separate flag arguments.
     */
    private void getToolSet() {
        tools.put("chmod", "/bin/chmod");
        tools.put("chown", "/usr/sbin/chown");
        tools.put("ls", "/bin/ls  -alh");
        tools.put("lsR", "/bin/ls  -alhR");
        tools.put("du", "/usr/bin/du");
        tools.put("cp", "/bin/cp");
        tools.put("mkdir", "/bin/mkdir -p");
    }

    /**
     * Lines shorter than 10 characters are dropped because parseLine reads the mode characters at
     * indexes 1 through 9.
     */
    private Object[] FilterFiles(String[] outputs) {
        ArrayList result = new ArrayList();
        String filename = "";
        for (String output : outputs) {
            filename = UnixFile.getFileName(output).trim();
            if (filename.equals("")) continue;
            if (excludeHash.contains(filename)) continue;

            if (output.length() < 10) continue;
            result.add(output);
        }
        return result.toArray();
    }

    /**
     * Counts regular files recursively; directories themselves add nothing, and excluded names are
     * skipped along with everything beneath them.
     */
    public int count(File folder) {
        int out = 0;
        File[] files = folder.listFiles();
        if (files == null) return out; // unreadable directory
        for (File file : files) {
            if (excludeHash.contains(file.getName()))
                continue;
            if (file.isDirectory()) out += count(file);
            else out++;
        }
        return out;
    }

    /**
     * Each file also advances the console progress by one, so progress tracks queueing rather than
     * the later batch copy.
     */
    public void addToCopyBatch(File file, FilePermission fp ){
         toSetPermission.add(fp);
         toCopy.add(file.getAbsolutePath());
         CopyLeftConsole.getSPTInstance().updateCompleted(1);
    }

      /**
       * Builds one cp argument list: every queued path, then the destination with a trailing
       * slash. Because toCopy is a set, duplicate paths are copied once and their order is not
       * fixed. The queues are not cleared afterwards.
       */
      public void batchCopyTo( File destination ) throws IOException {
        String desFile = destination.getAbsolutePath();
        if( toCopy.size() > 0) {
            ArrayList files = new ArrayList();
            for (Object o : toCopy)
                files.add(o.toString());
            files.add(desFile + "/");
            run(command("cp", (String[]) files.toArray(new String[files.size()])));
        }
    }

    /**
     * Applies each queued permission to the same-named file under the destination, so it must
     * follow batchCopyTo, when those copies exist.
     */
    public void batchSet( File destination ) throws IOException {
        for (Object o : toSetPermission.toArray()) {
            FilePermission fp = (FilePermission) o;
            set(new File(destination.getAbsolutePath() + File.separator + fp.getName()), fp);
        }
    }
    public void copy(File source, File destination) throws IOException {
        String srcFile = source.getAbsolutePath();
        String desFile = destination.getAbsolutePath();
        String[] command = command("cp", srcFile, desFile);
        CopyLeftConsole.getSPTInstance().updateCompleted(1);
        run(command);
    }

    /**
     * Returns false only when some output line ends with "Permission denied"; any other mkdir
     * failure still returns true, and -p makes an existing directory succeed.
     */
    public boolean mkDir(File directory) throws IOException {
        String[] command = command("mkdir", directory.getAbsolutePath());
        String[] outputs = run(command);
        for (String output : outputs)
            if (output.endsWith("Permission denied"))
                return false;
        return true;
    }

    /**
     * For a directory, ls lists each entry, so the array holds one permission per listed entry;
     * for a single file it usually holds one.
     */
    public FilePermission[] get(File file) throws IOException {
        String fileName = file.getAbsolutePath();
        String[] command = command("ls", fileName);
        Object[] outputs = FilterFiles(run(command));
        fps = new FilePermission[outputs.length];
        for (int i = 0; i < outputs.length; i++)
            fps[i] = parseLine(outputs[i].toString());
        return fps;
    }

    /**
     * Neither the chmod nor the chown output or exit status is checked.
     */
    public void set(File file, FilePermission fp) throws IOException {
        String fileName = file.getAbsolutePath();
        String[] command;
        command = command("chmod", fp.getRightsString(), fileName);
        run(command);
        command = command("chown", fp.getOwnerString(), fileName);
        run(command);
    }

    /**
     * Character 0 of the mode string is the file type, so the owner, group and world triplets
     * start at index 1.
     */
    private FilePermission parseLine(String line) {
        FilePermission nfp = new FilePermission();
        nfp.setName(UnixFile.getFileName(line));
        nfp.setOwnerRights(UnixFile.permToInt(line.substring(1, 4)));
        nfp.setGroupRights(UnixFile.permToInt(line.substring(4, 7)));
        nfp.setWorldRights(UnixFile.permToInt(line.substring(7, 10)));
        nfp.setGroup(UnixFile.getGroup(line));
        nfp.setOwner(UnixFile.getOwner(line));
        return nfp;
    }

    /**
     * Arguments are appended unsplit, so a path containing spaces stays a single argument.
     */
    private String[] command(String tool, String... args) {
        String[] base = tools.get(tool).toString().trim().split("\\s+");
        String[] result = new String[base.length + args.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(args, 0, result, base.length, args.length);
        return result;
    }

    private String[] run(String command) throws IOException {
        return run(command.trim().split("\\s+"));
    }

    private String[] run(String[] command) throws IOException {
        return readOutput(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    /**
     * Reading to end of stream and then polling exitValue loops until the process has both closed
     * its output and exited.
     */
    private String[] readOutput(Process p) throws IOException {
        StringBuffer output = new StringBuffer();
        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(p.getInputStream()));
        String s;
        // keep reading stdout, which carries stderr too, until the process has exited
        do {
            while ((s = stdInput.readLine()) != null) {
                output.append(s + System.getProperty("line.separator"));
            }
        } while (!procDone(p));
        stdInput.close();
        return output.toString().split(System.getProperty("line.separator"));
    }

    /**
     * A single replace turns each pair of spaces into one, so a run of three spaces becomes two.
     */
    public static void debug(String line) {
        line = line.replace("  ", " ");
        System.out.println("split \\t: " + Array.toString(line.split("\t")));
        System.out.println("split \" \": " + Array.toString(line.split(" ")));
    }

    private boolean procDone(Process p) {
        try {
            p.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }
}
