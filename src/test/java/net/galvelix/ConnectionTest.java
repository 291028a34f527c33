/*
 * Robolectric tests of connection handling. They cover network-state events, a request timeout
 * against a server that never replies, a send failure against a closed port, a server shutdown,
 * cache restart behind its flag, and crash logging through CrashHandler.
 */
package net.galvelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galvelix.service.api.BasicService;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.exception.CrashHandler;
import net.galvelix.sotp.SotpClient;
import net.galvelix.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * Lets time pass by polling through Im.await until ms have elapsed.
	 */
	private static void sleepIdle(long ms) {
		long end = System.currentTimeMillis() + ms;
		Im.await(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void localNetworkOnceAnOutageThenSilentServerConnectsTimesOutAndDrops() throws Exception {
		Im im = Im.client();
		im.await("network");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, localNoNetwork is reported within 5.5 s and not repeated in the
		// next 5.5 s, and no network event follows it.
		shadowOf(cm).setActiveNetworkInfo(null);
		sleepIdle(5500);
		long outages = im.count("localNoNetwork");
		assertTrue(outages > 0);
		sleepIdle(5500);
		assertEquals(outages, im.count("localNoNetwork"));
		assertFalse(im.events.subList(im.events.indexOf("localNoNetwork"), im.events.size()).contains("network"));
		im.events.clear();

		// A server that accepts the connection but never replies: the logon request gets the
		// overtime failure once the 300 ms overTime has passed.
		try (ServerSocket silent = new ServerSocket(0)) {
			SotpClient.overTime = 300;
			BasicService.setLCServer("localhost:" + silent.getLocalPort());
			UserCenter.getInstance().logon("alice@galvelix.net", "alice123", im);
			Socket s = silent.accept();
			// Only the stream header is sent, so the client's ObjectInputStream constructor can
			// return and the connect completes.
			new ObjectOutputStream(s.getOutputStream()).flush();
			im.await("onFailure:" + EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
			assertTrue(im.has("network"));
			// Closing the server side ends the client's reader, which is reported as disConnect.
			s.close();
			im.await("disConnect");
		} finally {
			// overTime is static and shared by all clients, so it is restored for the other tests.
			SotpClient.overTime = 30000;
		}
	}

	@Test
	public void unreachableServerFailsTheSendAndReportsNoService() throws Exception {
		// A port that was bound and then closed refuses connections: the logon fails with the
		// send-failure message, and serviceNoNetwork follows.
		Im im = Im.client();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		BasicService.setLCServer("localhost:" + closed.getLocalPort());
		UserCenter.getInstance().logon("alice@galvelix.net", "alice123", im);
		im.await("onFailure:" + EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
		im.await("serviceNoNetwork");
	}

	@Test
	public void stoppingServerEndsInServiceStop() throws Exception {
		Im im = Im.client();
		// A separate server is stopped after logon, and the client reports serviceStop.
		StubServer other = Im.newServer();
		BasicService.setLCServer(other.getAddress());
		im.logon("carol@galvelix.net", "carol123");
		other.stop();
		im.await("serviceStop");
	}

	@Test
	public void restartOnlyWithItsFlag() throws Exception {
		Im im = Im.client();
		im.await("network");
		EbCache cache = EbCache.getInstance();
		Object data = cache.getSysDataCache(), listeners = cache.getListenerCache();
		// With the flag false, reStart keeps the same caches. With the flag true, it replaces both
		// caches and empties the listener list.
		cache.setReStartFlag(false);
		cache.reStart();
		assertSame(data, cache.getSysDataCache());
		cache.setReStartFlag(true);
		// With the network-check thread flag off before the restart, fewer than three network
		// events reach the re-added listener within 5.5 s.
		cache.setCheckNetworkThreadFlag(false);
		cache.reStart();
		assertNotSame(data, cache.getSysDataCache());
		assertNotSame(listeners, cache.getListenerCache());
		assertTrue(cache.getListenerCache().getImlistener().isEmpty());
		im.events.clear();
		cache.getListenerCache().getImlistener().add(im);
		sleepIdle(5500);
		assertTrue(im.count("network") < 3);
	}

	@Test
	public void crashLeavesStackTraceAndReachesPreviousHandler() throws Exception {
		List<Throwable> previous = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The test's handler is installed before Im.client runs, so it is the previous handler
		// that CrashHandler passes exceptions to. The worker's exception is both written to
		// crash.log and passed on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
		try {
			Im.client();
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom in worker");
			});
			t.start();
			t.join();
			File crash = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashHandler.CRASH_FILE);
			assertTrue(new String(Files.readAllBytes(crash.toPath())).contains("IllegalStateException: boom in worker"));
			assertEquals("boom in worker", previous.get(0).getMessage());
		} finally {
			// Restores the JVM-wide handler for later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
