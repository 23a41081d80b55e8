/*
 * Exercises TCPconn directly, without the window, against a loopback listener and a freed port.
 * One test fills the result history past its size to check what is kept and counted. The other
 * runs the worker on its own thread and stops it with DoExit.
 */
package obtevia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class TCPconnTest {

	@Test
	void historyKeepsTheLast51AndTheLastCountsFollowIt() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		TCPconn tc = new TCPconn();
		try (ServerSocket open = new ServerSocket(0, 50, lo)) {
			int closed;
			// Binding and then closing yields a port that refuses connections.
			try (ServerSocket s = new ServerSocket(0, 1, lo)) {
				closed = s.getLocalPort();
			}
			tc.setTarget(lo, open.getLocalPort(), 500);
			tc.checkTarget();
			assertTrue(tc.lastResultIsOK());
			tc.setTarget(lo, closed, 500);
			// 52 checks in all, one more than the history holds, so the first success falls out
			// while the overall counts keep it.
			for (int i = 0; i < 51; i++) tc.checkTarget();
			// The oldest result, the success, was dropped
			assertEquals("_".repeat(51), tc.getLastResults());
			assertFalse(tc.lastResultIsOK());
			assertEquals(0, tc.getLastOkCount());
			assertEquals(51, tc.getLastFailCount());
			assertEquals(1, tc.getOkCount());
			assertEquals(51, tc.getFailCount());

			// One more success shifts out the oldest failure at the front and appends '-' at the
			// end.
			tc.setTarget(lo, open.getLocalPort(), 500);
			tc.checkTarget();
			assertEquals("_".repeat(50) + "-", tc.getLastResults());
			assertTrue(tc.lastResultIsOK());
			assertEquals(1, tc.getLastOkCount());
			assertEquals(50, tc.getLastFailCount());
		}
	}

	@Test
	void doExitEndsTheWorkerWithinASecond() throws Exception {
		TCPconn tc = new TCPconn();
		Thread th = new Thread(tc);
		th.start();
		// run() clears the exit flag as it begins, so wait until it sleeps in its loop
		for (int i = 0; i < 200 && th.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
		tc.DoExit();
		// join waits at most one second. isAlive then shows whether the worker ended in time.
		th.join(1000);
		assertFalse(th.isAlive());
	}
}
