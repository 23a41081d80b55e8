package obtevia;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * Runs as one background thread. It sleeps in 500 ms steps, then tests the target once per
 * interval while checking is on. All shared state is guarded by accessLock, a one-permit
 * semaphore.
 */
public class TCPconn implements Runnable {

	// Thread control
	private volatile Boolean exit = false;	// exit flag
	private Boolean checking = false;		// checking flag
	// Control parameters
	private int port = 80;					// TCP end point - port
	private	int interval = 5;				// TCP end point - check interval
	private	int timeout = 500;				// TCP end point - check timeout
	// Quick access
	private int failCount,					// Number of failed TCP connections
		okCount;							// Number of succesfull TCP connections
	private InetAddress IPdestino;			// TCP end point - address
	// Detailed report
	private String lastResults = "";		// Report string
	// Thread safety
	private Semaphore accessLock = new Semaphore(1);	// Data lock

	// Thread will test the target continuously
	@Override
	public void run() {
		// Set intial values
		try {
			// Interrupted acquires end the thread or return a default value, and the lock is never
			// left taken.
			accessLock.acquire();
		} catch (InterruptedException e1) {
			return;
		}
		exit = false;
		checking = false;
		lastResults = "";
		failCount = 0;
		okCount = 0;
		accessLock.release();
		// and loop forever
		for (;;) {
			try {
				accessLock.acquire();
			} catch (InterruptedException e1) {
				return;
			}
			// Interval is in seconds, so twice it gives the number of 500 ms steps, e.g. 5 s gives
			// 10 ticks. The value is read once, so a new interval applies from the next cycle.
			int ticks = 2 * interval;		// sleep time in 500ms
			accessLock.release();
			while (ticks > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				ticks--;
				// The exit flag is read without the lock and is only checked between sleeps, so
				// exit waits at most one step.
				if (exit == true) return;	// can't have more than 500ms wait
			}
			try {
				accessLock.acquire();
			} catch (InterruptedException e) {
				return;
			}
			if (checking == true) {
				// The test runs while holding the lock, so UI getters can block for up to the
				// connect timeout.
				checkTarget();				// test TCP host
			}
			accessLock.release();
		}
	} // run
	
	// Called before any tests
	//   but don't access GUI objects from here
	void startChecking() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		// Counters and history are reset so each start begins a fresh series.
		checking = true;
		failCount = 0;
		okCount = 0;
		lastResults = "";
		accessLock.release();
	} // startChecking

	// Called to stop further tests
	void stopChecking() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		checking = false;
		accessLock.release();
	} //stopChecking

	// Called before any tests
	//   to set destination parameters
	void setTarget(InetAddress address, int p, int t) {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		IPdestino = address;
		port = p;
		timeout = t;
		accessLock.release();
	} //setTarget
	
	// Called before any tests
	//   to set new interval
	void setInterval(int time) {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		interval = time;
		accessLock.release();
	} //setInterval

	// Called by User Interface
	int getFailCount() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		int res = failCount;
		accessLock.release();
		return res;
	} //getFailCount
	
	// Called by User Interface
	int getOkCount() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		int res = okCount;
		accessLock.release();
		return res;
	} //getOkCount
	
	// Number of fails in Last Results, but it is better to return percentage
	int getLastFailCount() {
		int res = 0;
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		// The history uses '_' for failures and '-' for successes.
		for (int i=0;i<lastResults.length();i++) if (lastResults.charAt(i) == '_') res++;
		accessLock.release();
		return res;
	}
	
	// Number of OKs in Last Results, but it is better to return percentage
	int getLastOkCount() {
		int res = 0;
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return 0;
		}
		for (int i=0;i<lastResults.length();i++) if (lastResults.charAt(i) == '-') res++;
		accessLock.release();
		return res;
	}
	
	// Results of last test
	Boolean lastResultIsOK() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return false;
		}
		// This throws when the history is empty. Callers must first make sure a test has run.
		char c = lastResults.charAt(lastResults.length()-1);
		accessLock.release();
		if (c == '-') return true;
		return false;
	}
	
	// All Last Results
	String getLastResults() {
		try {
			accessLock.acquire();
		} catch (InterruptedException e) {
			return "";
		}
		String res = lastResults;
		accessLock.release();
		return res;
	} //getLastResults
	
	// This works while holding the lock
	void checkTarget() {
		// TCP connection test
		if (lastResults.length() > 50)
			lastResults = lastResults.substring(1);
		// Prepare variables for the following operation
		Socket s = new Socket();
		InetSocketAddress sa = new InetSocketAddress(IPdestino, port);
		// Check TCP connection to target destination
		try {
			s.connect(sa, timeout);
		} catch (Exception ex) {
			// A failure to connect or to close counts as one failure. Closing happens only after a
			// successful connect.
			failCount++;
			lastResults += "_";
			return;
		}
		// Check TCP disconnection to target destination
		try {
			s.close();
		} catch (Exception ex) {
			failCount++;
			lastResults += "_";
			return;
		}
		// Increment number of successfull connections
		okCount++;
		lastResults += "-";
	} // checkTarget
	
	void DoExit() {
		exit = true;
	} //DoExit

} //TCPconn
