/*
 * Holds one directory entry's listing data: its name, owner, group, the three permission values,
 * and the File it refers to. LinuxFilePermissionInfo fills it from an ls line. CopyLeftConsole
 * then attaches the real source File through setFile, which isDir, isFile and toString need
 * because they query that File. getRightsString and getOwnerString produce the arguments later
 * passed to chmod and chown.
 */
package de.welvera.copyleft.filepermission;

import de.welvera.copyleft.utils.UnixFile;

import java.io.File;

public class FilePermission
{
	private boolean isDir = false;

	private int ownerRights = 0;
	private int groupRights = 0;
	private int worldRights = 0;

	private File file = null;
	private String owner = "";
	private String group = "";
	private String name;

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public int getGroupRights()
	{
		return groupRights;
	}

	public void setGroupRights(int groupRights)
	{
		this.groupRights = groupRights;
	}

	/**
	 * Also overwrites name with the File's own name.
	 */
	public void setFile(File file)
	{
		this.file = file;
		name = file.getName();
	}

	public boolean isDir()
	{
		return file.isDirectory();
	}

	public boolean isFile()
	{
		return file.isFile();
	}

	public File getFile()
	{
		return file;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public int getOwnerRights()
	{
		return ownerRights;
	}

	public void setOwnerRights(int ownerRights)
	{
		this.ownerRights = ownerRights;
	}

	public int getWorldRights()
	{
		return worldRights;
	}

	public void setWorldRights(int worldRights)
	{
		this.worldRights = worldRights;
	}

	/**
	 * Joins the three values as a chmod mode; values 7, 5 and 5 give "755".
	 */
	public String getRightsString()
	{
		return "" + getOwnerRights() + getGroupRights() + getWorldRights();
	}

	/**
	 * Returns the "owner:group" form expected by chown.
	 */
	public String getOwnerString()
	{
		return (getOwner() + ":" + getGroup());
	}

	void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return (isDir() ? "d" : "-") +
			UnixFile.intToPerm(getOwnerRights()) +
			UnixFile.intToPerm(getGroupRights()) +
			UnixFile.intToPerm(getWorldRights()) + "\t" +
			getOwner() + " " + getGroup() + "\t" +
			name;
	}
}
