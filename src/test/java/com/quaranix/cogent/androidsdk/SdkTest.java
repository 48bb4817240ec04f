/*
 * Tests the SDK's initialisation, its logging and its SMTP and POP3 mail classes. setUp clears the
 * static "instance" field on NativeSdkBase by reflection, so each test can initialise again. It
 * also starts a GreenMail server on free SMTP and POP3 ports with a mailbox for bob. The
 * permission test removes INTERNET from the package's requested permissions to make initialisation
 * fail, then puts it back. The log test sends SDK logging to a file through AndroidLogger and
 * checks level filtering, placeholder formatting and cut stack traces, and the mail tests send,
 * check arguments and receive.
 */
package com.quaranix.cogent.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quaranix.cogent.androidsdk.bluecheck.BlueCheck;
import com.quaranix.cogent.androidsdk.email.POP3;
import com.quaranix.cogent.androidsdk.email.SMTP;
import com.quaranix.cogent.androidsdk.util.AndroidLogger;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.LoggerAdapter;

import standin.BlueCheckReader;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private GreenMail m_oMail;

	@Before
	public void setUp() throws Exception {
		// Without this reset, an SDK initialised by an earlier test in the same JVM would stay
		// initialised.
		Field oInstance = NativeSdkBase.class.getDeclaredField("instance");
		oInstance.setAccessible(true);
		oInstance.set(null, null);
		// dynamicPort picks free ports, so the tests read the real ones from getSmtp() and
		// getPop3().
		m_oMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		m_oMail.start();
		m_oMail.setUser("bob@example.com", "bob", "secret");
	}

	@After
	public void tearDown() {
		m_oMail.stop();
	}

	@Test
	public void initializeNeedsThePermissions() throws Exception {
		PackageInfo oInfo = shadowOf(m_oApp.getPackageManager()).getInternalMutablePackageInfo(m_oApp.getPackageName());
		// The array is cloned first so it can be restored after the failed initialise.
		String[] asGranted = oInfo.requestedPermissions.clone();
		for (int i = 0; i < oInfo.requestedPermissions.length; i++) {
			// Renaming the entry to "none" makes the package look as if it never requested
			// INTERNET.
			if (oInfo.requestedPermissions[i].equals(android.Manifest.permission.INTERNET)) oInfo.requestedPermissions[i] = "none";
		}
		try {
			SDKLite.initialize(m_oApp);
			fail();
		} catch (Exception e) {
			assertEquals("The SDK could not be initialized.", e.getMessage());
			// The outer exception is generic, and the missing permission is named in its cause.
			assertEquals("The application lacks the permission android.permission.INTERNET.", e.getCause().getMessage());
		}
		assertFalse(SDKLite.isInitialized());

		oInfo.requestedPermissions = asGranted;
		SDKLite.initialize(m_oApp);
		assertTrue(SDKLite.isInitialized());
	}

	@Test
	public void sdkLogCallsReachTheLogAtTheSetLevelOnly() throws Exception {
		File oDumps = Files.createTempDirectory("dumps").toFile();
		SDKLite.initialize(m_oApp);
		// init sets ERROR, a dump directory and a 60-character limit, and setLevel then lowers the
		// threshold to INFO, which getLevel reports at the end.
		AndroidLogger.init(AndroidLogger.Level.ERROR, oDumps.getPath(), 60);
		AndroidLogger.setLevel(AndroidLogger.Level.INFO);
		// Confirms that slf4j hands out LoggerAdapter before any log calls are made.
		assertTrue(LoggerFactory.getLogger(BlueCheck.class) instanceof LoggerAdapter);

		BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		BlueCheck oBlueCheck = new BlueCheck(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next(), false);
		oBlueCheck.start();
		for (long lEnd = System.currentTimeMillis() + 20000; oBlueCheck.getFirmwareVersion() == null
				&& System.currentTimeMillis() < lEnd; Thread.sleep(50));
		oBlueCheck.stop();
		// An unknown key makes Strings log an error together with its MissingResourceException.
		Strings.get("NO_SUCH_STRING");
		// The {} placeholders are filled in order, giving "Sent 2 of 2 at 100%".
		LoggerFactory.getLogger("Sdk").warn("Sent {} of {} at 100%", 2, 2);

		// The log lines are read from 3mcogent.log in the dump directory.
		String sLog = new String(Files.readAllBytes(new File(oDumps, "3mcogent.log").toPath()));
		assertTrue(sLog.contains("I/com.quaranix.cogent.androidsdk.bluecheck.BlueCheck [")
				&& sLog.contains(": Received device firmware version: 'BC2 1.0'"));
		// At INFO no debug lines, tagged " D/", are written.
		assertFalse(sLog.contains(" D/"));
		assertTrue(sLog.contains(": Error loading string 'NO_SUCH_STRING'"));
		assertTrue(sLog.contains(": Sent 2 of 2 at 100%"));
		// The stack trace is a dump, cut at 60 characters.
		assertTrue(sLog.contains(": java.util.MissingResourceException: Can't find resource for \n"));
		assertEquals(AndroidLogger.Level.INFO, AndroidLogger.getLevel());
	}

	@Test
	public void smtpSendsWithAndWithoutAttachment() throws Exception {
		SMTP oSMTP = new SMTP("127.0.0.1", "", "", m_oMail.getSmtp().getPort(), 5000, "alice@example.com");
		oSMTP.Send("bob@example.com", "Hello", "Plain text");
		oSMTP.Send("bob@example.com", "Print", "See the print.", "fp1.wsq", new byte[] {1, 2, 3});

		MimeMessage[] aoReceived = m_oMail.getReceivedMessages();
		assertEquals(2, aoReceived.length);
		assertEquals("Hello", aoReceived[0].getSubject());
		assertEquals("alice@example.com", aoReceived[0].getFrom()[0].toString());
		// The message with an attachment is multipart, with the file as its second body part.
		Multipart oParts = (Multipart) aoReceived[1].getContent();
		assertEquals("fp1.wsq", oParts.getBodyPart(1).getFileName());
	}

	@Test
	public void smtpChecksItsArguments() {
		SMTP oSMTP = new SMTP("127.0.0.1", "", "", m_oMail.getSmtp().getPort(), 5000, "alice@example.com");
		String[] asExpected = {"The TO e-mail cannot be empty.", "The e-mail attachment cannot be empty.",
				"The e-mail attachment name cannot be empty.", "The SMTP server cannot be empty."};
		// Each pass runs one check by index, and fail() sits outside what catch (Exception) takes,
		// so a check that does not throw fails the test.
		for (int i = 0; i < asExpected.length; i++) {
			try {
				if (i == 0) oSMTP.Send("", "s", "t");
				if (i == 1) oSMTP.Send("bob@example.com", "s", "t", "a.bin", new byte[0]);
				if (i == 2) oSMTP.Send("bob@example.com", "s", "t", "", new byte[] {1});
				// The empty server is refused in the constructor, before any send.
				if (i == 3) new SMTP("", "", "", 25, 5000, "alice@example.com");
				fail();
			} catch (Exception e) {
				assertEquals(asExpected[i], e.getMessage());
			}
		}
		// None of the refused calls delivered a message.
		assertEquals(0, m_oMail.getReceivedMessages().length);
	}

	@Test
	public void pop3ReceivesEachWaitingMessageThenNull() throws Exception {
		new SMTP("127.0.0.1", "", "", m_oMail.getSmtp().getPort(), 5000, "alice@example.com")
				.Send("bob@example.com", "Print", "See the print.", "fp1.wsq", new byte[] {1, 2, 3});
		POP3 oPOP3 = new POP3("127.0.0.1", "bob", "secret", m_oMail.getPop3().getPort(), 5000);

		// receive returns one waiting message at a time, with sender, subject, text and
		// attachments.
		POP3.Message oMessage = oPOP3.receive();
		assertEquals("alice@example.com", oMessage.m_from);
		assertEquals("Print", oMessage.m_subject);
		// trim removes line endings the body may gain in transport.
		assertEquals("See the print.", oMessage.m_text.trim());
		assertEquals(1, oMessage.m_attachments.size());
		assertEquals("fp1.wsq", oMessage.m_attachments.get(0).m_fileName);
		assertEquals(3, oMessage.m_attachments.get(0).m_data.length);
		// Once the mailbox is empty, receive returns null.
		assertNull(oPOP3.receive());
	}
}
