/*
 * Checks the FIO client's file calls against m_oService. A written file is found and reads back,
 * and an empty rewrite reads back empty. A missing file is reported as not found and cannot be
 * read, and a stopped service makes a call fail. Each call returns 0 on success and 1 on failure,
 * with the reason available from LastError.
 */
package com.nortatec.android.fio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FIOTest {

	private ServiceStandIn m_oService;
	private FIO m_oFIO;

	@Before
	public void setUp() throws Exception {
		m_oService = new ServiceStandIn(0);
		// The FIO address comes from the service URL: it is upper-cased first, so that the replace
		// can find FPS/FPS.ASMX and swap in FIO/FIO.ASMX.
		m_oFIO = new FIO(m_oService.url().toUpperCase().replace("FPS/FPS.ASMX", "FIO/FIO.ASMX"));
	}

	@After
	public void tearDown() {
		m_oService.stop();
	}

	@Test
	public void writtenFileExistsAndReadsBack() {
		FIOFileReadObj oWrite = new FIOFileReadObj();
		oWrite.setFileName("notes.txt");
		oWrite.setData(new byte[] {1, 2, 3, (byte) 0xFF});
		// The boolean argument is passed as both false and true in these tests, and the outcome
		// does not change.
		assertEquals(0, m_oFIO.FileWrite(false, oWrite));

		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("notes.txt");
		assertEquals(0, m_oFIO.FileExists(false, oExists));
		assertTrue(oExists.getFound());

		FIOFileReadObj oRead = new FIOFileReadObj();
		oRead.setFileName("notes.txt");
		assertEquals(0, m_oFIO.FileRead(true, oRead));
		assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xFF}, oRead.getData());

		// Rewriting with an empty array replaces the old content, so the read gives a zero-length
		// array rather than the earlier four bytes.
		oWrite.setData(new byte[0]);
		assertEquals(0, m_oFIO.FileWrite(false, oWrite));
		oRead = new FIOFileReadObj();
		oRead.setFileName("notes.txt");
		assertEquals(0, m_oFIO.FileRead(true, oRead));
		assertEquals(0, oRead.getData().length);
	}

	@Test
	public void missingFileIsNotFoundAndCannotBeRead() {
		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("missing.txt");
		// Asking about a missing file still returns 0; only the found flag is false.
		assertEquals(0, m_oFIO.FileExists(true, oExists));
		assertFalse(oExists.getFound());

		FIOFileReadObj oRead = new FIOFileReadObj();
		oRead.setFileName("missing.txt");
		assertEquals(1, m_oFIO.FileRead(true, oRead));
		assertEquals("File not found: missing.txt", m_oFIO.LastError());
	}

	@Test
	public void unreachableServiceFails() {
		// With the service stopped the request itself fails, and LastError starts with "Error: ".
		m_oService.stop();
		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("MobileIDServerSettings.ini");

		assertEquals(1, m_oFIO.FileExists(true, oExists));
		assertTrue(m_oFIO.LastError().startsWith("Error: "));
	}
}
