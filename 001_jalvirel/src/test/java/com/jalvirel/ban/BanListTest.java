/*
 * Checks that BanList writes every added address to its file and that a new BanList made from the
 * same path reads them back. It also checks that a removal rewrites the file and that a fresh load
 * no longer holds the removed address.
 */
package com.jalvirel.ban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BanListTest {

	@TempDir
	File dir;

	@Test
	public void theFileKeepsTheList() throws Exception {
		File file = new File(dir, "banlist.txt");
		BanList bans = new BanList(file.getPath());
		assertFalse(bans.isBannedAddress("10.0.0.1"));
		bans.addBannedAddress("10.0.0.1");
		bans.addBannedAddress("10.0.0.2");
		bans.addBannedAddress("10.0.0.1");
		// Each add appends a CRLF and then the address, so the file starts with an empty line and
		// a repeated add is written a second time.
		assertEquals("\r\n10.0.0.1\r\n10.0.0.2\r\n10.0.0.1", new String(Files.readAllBytes(file.toPath())));

		BanList read = new BanList(file.getPath());
		assertTrue(read.isBannedAddress("10.0.0.2"));
		read.removeBannedAddress("10.0.0.1");
		assertFalse(read.isBannedAddress("10.0.0.1"));
		assertTrue(read.isBannedAddress("10.0.0.2"));
		assertEquals("\r\n\r\n10.0.0.2", new String(Files.readAllBytes(file.toPath())));
		assertFalse(new BanList(file.getPath()).isBannedAddress("10.0.0.1"));
	}
}
