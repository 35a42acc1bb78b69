/*
 * Robolectric tests for AndroidProtector. They call Initialize, IsDebuggerPresent and GetInfoType
 * on the game thread against a shadowed package manager and application info. Each result is
 * compared with a value the test works out from the same environment.
 */
package com.pribero.protector;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.pelratec.hotrol.Host;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidProtectorTest {
	private final AndroidProtector protector = new AndroidProtector();
	private Application app;

	@Before
	public void startGame() {
		Host.startGame();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void initializeGivesTheSigningCertificatesHash() throws Exception {
		byte[] certificate = { 0x30, 0x01, 0x02, 0x03 };
		// The app's package is given a single signature so Initialize has a certificate to hash.
		// The expected value is that certificate's SHA-1 digest in default Base64.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(certificate) };
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.DEFAULT);
		assertEquals(expected, onGameThread(protector::Initialize));

		// With the package removed, Initialize cannot read its signatures and returns "ERROR".
		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		assertEquals("ERROR", onGameThread(protector::Initialize));
	}

	@Test
	public void debuggerPresentForADebuggableApp() throws Exception {
		// Only the debuggable flag changes between the two calls, so the result follows that flag
		// alone.
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(onGameThread(protector::IsDebuggerPresent));
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(onGameThread(protector::IsDebuggerPresent));
	}

	@Test
	public void infoTypeTellsWhetherSuCanRun() throws Exception {
		// The expected value comes from the machine running the test. An executable su on PATH, or
		// an su file under /system/bin or /system/xbin, gives 0x1000; otherwise the result is
		// 0x40.
		boolean suOnPath = false;
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			suOnPath |= new File(dir, "su").canExecute();
		boolean suFile = new File("/system/bin/su").isFile() || new File("/system/xbin/su").isFile();
		assertEquals(suOnPath || suFile ? 0x1000 : 0x40, (int) onGameThread(protector::GetInfoType));
	}
}
