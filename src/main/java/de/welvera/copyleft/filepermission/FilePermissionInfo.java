/*
 * Platform operations the copier relies on: listing a directory as FilePermission entries,
 * counting files, creating directories, and queuing plain files for one batch copy followed by
 * permission reapplication.
 */
package de.welvera.copyleft.filepermission;

import java.io.File;
import java.io.IOException;

public interface FilePermissionInfo
{
	public int count(File folder);
	public void addToCopyBatch(File file, FilePermission fp);
	public void batchCopyTo(File destination) throws IOException;
	public void batchSet(File destination) throws IOException;
	public void copy(File source, File destination) throws IOException;
	public boolean mkDir(File directory) throws IOException;
	public FilePermission[] get(File file) throws IOException;
	public void set(File file, FilePermission fp) throws IOException;
}
