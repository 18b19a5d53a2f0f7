/*
 * Fallback FilePermissionInfo chosen for any os.name other than Mac OS X or Linux, where every
 * operation throws UnsupportedOperationException. The first call made on it is count in
 * CopyLeftConsole.copy. That exception is unchecked, so it escapes the constructor's catch blocks,
 * which handle only interrupts and IO errors.
 */
package de.welvera.copyleft;

import de.welvera.copyleft.filepermission.FilePermission;
import de.welvera.copyleft.filepermission.FilePermissionInfo;

import java.io.File;
import java.io.IOException;

public class EmptyFilePermissionInfo implements FilePermissionInfo
{
	public int count(File folder)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addToCopyBatch(File file, FilePermission fp)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void batchCopyTo(File destination) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void batchSet(File destination) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void copy(File source, File destination) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean mkDir(File directory) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public FilePermission[] get(File file) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void set(File file, FilePermission fp) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
