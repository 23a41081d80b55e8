/*
 * Checks the monitor window end to end from the test thread. Setup counts the connections a
 * loopback listener accepts and finds a port with no listener. Each control change goes through
 * fx, which queues it with Platform.runLater and blocks until it has run, and each check on the
 * app's asynchronous output polls with waitFor. The accept counter lets tests show that no
 * connection was made, and untick puts the box and fields back before every test.
 */
package obtevia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/*
	Runs the program as launch() does, on the JavaFX thread, with no display (Monocle), against
	a listening socket of its own on 127.0.0.1. One window serves all the tests; exit comes last.
*/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObteViaTest {

	static final String PROMPT = "Enter data and check Start";
	static ObteVia app;
	static Stage stage;
	static ServerSocket open;						// a target that accepts
	/**
	 * Bumped once per connection the acceptor thread accepts and closes. Tests compare it before
	 * and after an action to tell whether the app connected at all.
	 */
	static final AtomicInteger accepted = new AtomicInteger();
	static String closedPort;						// a port nothing listens on

	@BeforeAll
	static void startApp() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		open = new ServerSocket(0, 50, lo);
		Thread acceptor = new Thread(() -> {
			try {
				for (;;) {
					// Only the count matters, so each connection is closed at once. accept blocks
					// until the next one and throws once closeTarget closes the socket, which ends
					// the loop.
					open.accept().close();
					accepted.incrementAndGet();
				}
			} catch (Exception e) {}			// the socket was closed
		});
		// As a daemon, the blocked acceptor cannot keep the JVM running after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
		// Binding and at once releasing a port yields one that nothing listens on, so connecting
		// to it is refused.
		try (ServerSocket s = new ServerSocket(0, 1, lo)) {
			closedPort = "" + s.getLocalPort();
		}
		// Platform.startup may run only once per JVM, and the runLater calls in fx need the
		// runtime it starts.
		Platform.startup(() -> {});
		fx(() -> {
			app = new ObteVia();
			stage = new Stage();
			// start builds and shows the window on the FX thread, as launch would.
			app.start(stage);
		});
	}

	@AfterAll
	static void closeTarget() throws Exception {
		open.close();
	}

	// Each test begins with the box unticked and the fields free
	@BeforeEach
	void untick() throws Exception {
		fx(() -> app.checking.setSelected(false));
		// The fields may be re-enabled after the FX task returns, so this polls instead of
		// asserting at once.
		waitFor(() -> fieldsEnabled());
	}

	/**
	 * Runs r on the JavaFX thread and blocks until it has finished. The finally counts down even
	 * if r throws, so the wait cannot hang. The test fails if nothing completes within 10 seconds.
	 */
	static void fx(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Polls every 10 ms for up to 15 seconds. A timeout fails with the app's current status text,
	 * so it shows what the monitor last reported.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out, status: " + app.errorMsg.getText());
			Thread.sleep(10);
		}
	}

	/**
	 * All four fields and the tick are set in one FX task, so the app sees the final values when
	 * the tick takes effect.
	 */
	static void startTest(String host, String port, String interval, String timeout) throws Exception {
		fx(() -> {
			app.hostname.setText(host);
			app.portNumber.setText(port);
			app.checkInterval.setText(interval);
			app.TCPtimeout.setText(timeout);
			app.checking.setSelected(true);
		});
	}

	static boolean fieldsEnabled() {
		return !app.hostname.isDisabled() && !app.portNumber.isDisabled()
			&& !app.checkInterval.isDisabled() && !app.TCPtimeout.isDisabled();
	}

	@Test
	@Order(1)
	void startShowsTheWindowWithItsDefaults() {
		assertEquals("ObteVia.11.2016.monitor@mail.example", stage.getTitle());
		assertEquals(List.of(48.0, 76.0, 96.0, 144.0, 192.0),
			stage.getIcons().stream().map(i -> i.getWidth()).toList());
		assertTrue(stage.isShowing());
		assertEquals("127.0.0.1", app.hostname.getText());
		assertEquals("80", app.portNumber.getText());
		assertEquals("5", app.checkInterval.getText());
		assertEquals("500", app.TCPtimeout.getText());
		assertFalse(app.checking.isSelected());
	}

	@Test
	@Order(2)
	void monitorShowsOkForAnOpenPortAndFailedForAClosedOne() throws Exception {
		List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
		// Records, for each status change, whether it happened on the FX thread. The last
		// assertion fails if any change did not.
		app.errorMsg.textProperty().addListener((o, was, now) -> onFxThread.add(Platform.isFxApplicationThread()));
		// Interval 1 and timeout 500 keep each cycle short, so the first result arrives quickly.
		startTest("127.0.0.1", "" + open.getLocalPort(), "1", "500");
		waitFor(() -> "Connection OK".equals(app.errorMsg.getText()));
		assertFalse(fieldsEnabled());
		assertTrue(app.result.getText().contains("Overall failures: 0\nOverall availability: 100.00 %"));
		assertTrue(app.graph.getText().matches("-+"));
		assertEquals("Last tests availability: 100.00 %", app.lastAvail.getText());

		untick();
		startTest("127.0.0.1", closedPort, "1", "500");
		waitFor(() -> "Connection failed".equals(app.errorMsg.getText()));
		assertTrue(app.result.getText().contains("Overall successes: 0"));
		// Ticking again started a fresh graph, which now holds only failures, shown as '_'.
		assertTrue(app.graph.getText().matches("_+"));
		assertEquals("Last tests availability: 0.00 %", app.lastAvail.getText());
		assertFalse(onFxThread.contains(false), "a control was changed off the JavaFX thread");
	}

	@Test
	@Order(3)
	void badInputShowsItsMessageUnticksTheBoxAndTestsNothing() throws Exception {
		String port = "" + open.getLocalPort();
		String[][] cases = {
			{ "127.0.0.1", "abc", "1", "500", "Invalid TCP port number" },
			{ "127.0.0.1", port, "0", "500", "Invalid check interval" },
			{ "127.0.0.1", port, "1", "x", "Invalid TCP timeout" },
			{ "[::1", port, "1", "500", "Invalid hostname or IP address" },
		};
		// Snapshot of accepted connections. It must be unchanged 1.5 s after the loop, showing no
		// invalid case led to a check.
		int before = accepted.get();
		for (String[] c : cases) {
			startTest(c[0], c[1], c[2], c[3]);
			waitFor(() -> c[4].equals(app.errorMsg.getText()));
			waitFor(() -> !app.checking.isSelected());
			assertTrue(fieldsEnabled());
		}
		Thread.sleep(1500);
		assertEquals(before, accepted.get());
		assertEquals("Invalid hostname or IP address", app.errorMsg.getText());	// the message stays
	}

	@Test
	@Order(4)
	void untickingStopsAndTickingAgainStartsAFreshSeries() throws Exception {
		startTest("127.0.0.1", "" + open.getLocalPort(), "1", "500");
		waitFor(() -> app.graph.getText().matches("---+"));
		untick();
		assertEquals(PROMPT, app.errorMsg.getText());
		Thread.sleep(300);							// a test under way when unticked lands
		// Baseline taken after any in-flight check has landed. No further accept may follow within
		// the next 1.5 s.
		int stopped = accepted.get();
		Thread.sleep(1500);
		assertEquals(stopped, accepted.get());

		fx(() -> app.checking.setSelected(true));
		waitFor(() -> "Connection OK".equals(app.errorMsg.getText()));
		// Fewer than 3 marks shows the graph was cleared on re-ticking, not continued from the
		// earlier run of three or more.
		assertTrue(app.graph.getText().length() < 3, app.graph.getText());
	}

	@Test
	@Order(5)
	void exitStopsTheWorkerAndTheTimer() throws Exception {
		List<String> shown = new CopyOnWriteArrayList<>();
		app.errorMsg.textProperty().addListener((o, was, now) -> shown.add(now));
		fx(app::exitApp);
		// The listener keeps every text shown, so the brief exit message is caught even if the
		// status changes again.
		assertTrue(shown.contains("Exiting ..."));
		// Passes once no Timer thread remains and no thread has a TCPconn frame on its stack.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e ->
			e.getKey().getClass().getName().equals("java.util.TimerThread")
			|| List.of(e.getValue()).stream().anyMatch(f -> f.getClassName().equals("obtevia.TCPconn"))));
	}
}
