/*
 * Checks that UnixFile reads name, owner and group from ls -l style lines in GNU and macOS
 * layouts.
 */
package de.welvera.copyleft.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnixFileTest
{
	@Test
	void readsNameOwnerAndGroupFromGnuAndMacLines()
	{
		String plain = "-rw-r----- 1 root root    6 Dec 18 12:31 a.txt";
		assertEquals("a.txt", UnixFile.getFileName(plain));
		assertEquals("root", UnixFile.getOwner(plain));

		String padded = "-rw-------  1 daemon daemon    6 Dec 18 12:31 b.txt";
		assertEquals("b.txt", UnixFile.getFileName(padded));
		assertEquals("daemon", UnixFile.getOwner(padded));
		assertEquals("daemon", UnixFile.getGroup(padded));

		// A mode field ending in "." or "@" must not shift the later fields.
		assertEquals("c.txt", UnixFile.getFileName("-rw-r--r--. 1 root root 6 Dec 18 12:31 c.txt"));

		String mac = "drwxr-xr-x  5 user  staff   160B Dec 18 12:31 dir";
		assertEquals("dir", UnixFile.getFileName(mac));
		assertEquals("user", UnixFile.getOwner(mac));
		assertEquals("staff", UnixFile.getGroup(mac));
		assertEquals("dir", UnixFile.getFileName("drwxr-xr-x@ 5 user  staff   160B Dec 18 12:31 dir"));

		// A symlink yields only the name before the arrow.
		assertEquals("l", UnixFile.getFileName("lrwxrwxrwx 1 root root    5 Dec 18 12:31 l -> a.txt"));
		// A year in place of the time, and a space inside the name, still give the whole name.
		assertEquals("b c.txt", UnixFile.getFileName("-rw-r--r-- 1 root root    6 Jan  1  2024 b c.txt"));
		// A total line has no name and gives the empty string.
		assertEquals("", UnixFile.getFileName("total 24K"));
	}
}
