package obtevia;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/*
	This software monitors the state / availability of a TCP destination.
*/

public class ObteVia extends Application {

	// The worker threads
	private final TCPconn tc = new TCPconn();
	private Thread th;
	
	// Objects for Graphic User Interface (GUI)
    TextField hostname,				// DNS name or IP address of target
		portNumber,					// TCP port number of target
		checkInterval,				// Period for each TCP connection test, in seconds
		TCPtimeout,					// Timeout for each TCP connection test, in milliseconds
		errorMsg;					// Status / error messages
    TextField graph;				// Visualization of test results
    TextArea result;				// Availability info
    TextField lastAvail;			// Availability for last tests
    CheckBox checking;				// Start the test
	Boolean isChecking = false;
	// Parameters
	int		port,					// Number of TCP port to test
			okCount,				// Overall number of successful TCP connections
			failCount,				// Overall number of failed TCP connections
			tickCount;				// Temp counter
	int		interval,				// Period for each TCP connection test, in seconds
			timeout;				// Timeout for each TCP connection test, in milliseconds
	private	Timer updateUI;			// Timer to execute a method periodically
	InetAddress IPaddress;			// IP address of target to test
    
	
	// Do work
	@Override
    public void start(Stage primaryStage) {
		// Objects for Graphic User Interface (GUI)
		Label lHost,					// DNS label of target
			lPort,						// TCP port number of target
			lInterval,					// Period for each TCP connection test
			lTimeout;					// Timeout for each TCP connection test

		// Other
        Button exit;					// EXIT button
 
		GridPane pane = new GridPane();
		pane.setHgap(5);
		pane.setVgap(5);
		pane.setAlignment(Pos.CENTER);
		pane.setStyle("-fx-background-color: #d0d0f0;");
		pane.setPadding(new Insets(10, 10, 10, 10));
		lHost = new Label("DNS hostname or IP address: ");
		lHost.setPrefWidth(200);
		lHost.setAlignment(Pos.CENTER_RIGHT);
		pane.add(lHost, 1, 1);
		lPort = new Label("TCP port number: ");
		lPort.setPrefWidth(200);
		lPort.setAlignment(Pos.CENTER_RIGHT);
		pane.add(lPort, 1, 2);
		lInterval = new Label("Check interval (seconds): ");
		lInterval.setPrefWidth(200);
		lInterval.setAlignment(Pos.CENTER_RIGHT);
		pane.add(lInterval, 1, 3);	
		lTimeout = new Label("TCP timeout (milliseconds): ");
		lTimeout.setPrefWidth(200);
		lTimeout.setAlignment(Pos.CENTER_RIGHT);
		pane.add(lTimeout, 1, 4);
		hostname = new TextField("127.0.0.1");
		hostname.setPrefWidth(200);
		pane.add(hostname, 2, 1);
		portNumber = new TextField("80");
		portNumber.setPrefWidth(20);
		pane.add(portNumber, 2, 2);
		checkInterval = new TextField("5");
		checkInterval.setPrefWidth(20);
		pane.add(checkInterval, 2, 3);
		TCPtimeout = new TextField("500");
		TCPtimeout.setPrefWidth(20);
		pane.add(TCPtimeout, 2, 4);
		checking = new CheckBox("Start test");
		checking.setSelected(false);
		pane.add(checking, 2, 5);
		errorMsg = new TextField("Enter data and check Start");
		errorMsg.setPrefWidth(200);
		errorMsg.setAlignment(Pos.BOTTOM_CENTER);
		errorMsg.setEditable(false);
		errorMsg.setStyle("-fx-background-color: #c0c0ff;");
		pane.add(errorMsg, 2, 6);
		result = new TextArea("Overall availability");
		result.setPrefWidth(200);
		result.setPrefHeight(90);
		result.setEditable(false);
		result.setStyle("-fx-background-color: #d0d0f0; -fx-font-size: 16;");
		pane.add(result, 1, 7, 2, 1);
		graph = new TextField("");
		graph.setPrefWidth(200);
		graph.setAlignment(Pos.CENTER);
		graph.setEditable(false);
		graph.setStyle("-fx-background-color: #ffffa0; -fx-font-size: 18;");
		pane.add(graph, 1, 8, 2, 1);
		lastAvail = new TextField("Last tests availability");
		lastAvail.setPrefWidth(200);
		lastAvail.setPrefHeight(35);
		lastAvail.setEditable(false);
		lastAvail.setStyle("-fx-background-color: #d0d0f0; -fx-font-size: 16;");
		pane.add(lastAvail, 1, 9, 2, 1);
		exit = new Button("EXIT");
		pane.add(exit, 1, 10);
		
        exit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
				exitApp();
            }
        });
		
		// Start thread that makes the TCP tests
		th = new Thread(tc);
        th.start();
		// Validation in parseUI only starts when the box is ticked while this is false. It is not
		// set to true again until the input has passed every check.
		isChecking = false;
		// Create a timer to read back the checking results
		// to update the UI
		updateUI = new Timer();
		// Timer delay and period in milliseconds. It matches the 500 ms sleep step of the worker
		// thread.
		final int nextTick = 500;
		// The tick reads and changes controls, so the timer hands it to the JavaFX thread.
		final Runnable tick = new Runnable() {
			@Override
			public void run() {
				parseUI();						// may change isChecking
				failCount = tc.getFailCount();
				okCount = tc.getOkCount();
				// Nothing is shown until a test has run, which also keeps both divisions below
				// away from a zero total.
				if (isChecking && (okCount + failCount > 0)) {
					// Scaled by 100 to keep two decimals in integer math, e.g. 7 ok of 8 gives
					// 8750, shown as 87.50 %. The long literal keeps 10000*okCount from
					// overflowing int.
					int percent = (int) ((100L*100*okCount)/(okCount+failCount));
					// Presentation of availability
					result.setText("Overall successes: "+okCount + '\n' +
						"Overall failures: "+failCount + '\n' +
						"Overall availability: " + 
						String.format("%.02f", ((float)percent)/100) +
						" %");
					// Show TCP connection test on graph
					if ((okCount+failCount)>0) graph.setText(tc.getLastResults());
					// Get last availability
					failCount = tc.getLastFailCount();
					okCount = tc.getLastOkCount();
					// Same scaling without the long, so it relies on the history being short. It
					// divides by zero if the history is empty while the overall counts are not.
					percent = (100*100*okCount)/(okCount+failCount);
					// Presentation of last tests series availability
					lastAvail.setText("Last tests availability: " + 
						String.format("%.02f", ((float)percent)/100) + 
						" %");
					// Reads the last character of the history, so it must only run once at least
					// one test has been recorded.
					if (tc.lastResultIsOK()) {	// status msg
						errorMsg.setStyle("-fx-background-color: #c0ffc0;");
						errorMsg.setText("Connection OK");
					} else {
						errorMsg.setStyle("-fx-background-color: #ffc0c0;");
						errorMsg.setText("Connection failed");
					}
				}
			}
		};
		updateUI.schedule(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(tick);
			}
		}, nextTick, nextTick);                 // delay and period
		
         // The height uses the pane's minimum height. The width is fixed because the stage is not
         // resizable.
         Scene scene = new Scene(pane, 450, pane.getMinHeight());
        // Handler for closing window
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				exitApp();
			}
		});
		primaryStage.setTitle("ObteVia.11.2016.monitor@mail.example");
		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("48x48.png")));
		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("76x76.png")));
		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("96x96.png")));
		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("144x144.png")));
		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("192x192.png")));
		primaryStage.setResizable(false);
        primaryStage.setScene(scene);
        primaryStage.show();
    }
	
	/**
	 * The order matters. The worker is told to stop and is joined first, then the timer, then
	 * JavaFX. The join can block the UI for up to 500 ms, one sleep step of the worker.
	 */
	void exitApp() {
		errorMsg.setText("Exiting ...");
		tc.DoExit();
		// An interrupted join is ignored, so shutdown goes on regardless.
		try { th.join(); } catch (InterruptedException e) {}
		updateUI.cancel();
		Platform.exit();
	}
	
	public static void main(String[] args) {
        launch(args);
    }
	
	/**
	 * Called every timer tick. A test starts only on the tick when the box is first seen ticked.
	 * Unticking stops the test and restores the input fields on every tick.
	 */
	void parseUI() {
		// GUI interface
		if (checking.isSelected()) {
			if (!isChecking) {
				// Do test
				isChecking = true;
				try {
					port = Integer.parseInt(portNumber.getText());
				} catch (NumberFormatException e) {
					port = 0;
				}
				// An unparsable port became 0 above, so it is rejected here. Valid ports are 1 to
				// 65535.
				if (port < 1 || port >= 65536) {
					errorMsg.setText("Invalid TCP port number");
					isChecking = false;
				}
				try {
					interval = Integer.parseInt(checkInterval.getText());
				} catch (NumberFormatException e) {
					interval = 0;
				}
				if (interval < 1) {
					errorMsg.setText("Invalid check interval");
					isChecking = false;
				}
				try {
					timeout = Integer.parseInt(TCPtimeout.getText());
				} catch (NumberFormatException e) {
					timeout = 0;
				}
				if (timeout < 1) {
					errorMsg.setText("Invalid TCP timeout");
					isChecking = false;
				}
				try {
					// This may do a DNS lookup, which blocks the tick, and so the window, until it
					// resolves or fails.
					IPaddress = InetAddress.getByName(hostname.getText());
				} catch (UnknownHostException ex) {
					errorMsg.setText("Invalid hostname or IP address");
					isChecking = false;
				}
				// All four checks must pass. Each failure overwrites errorMsg, so only the last
				// failure found is shown.
				if (isChecking) {
					errorMsg.setText("Running test ...");
					// Interval and target are set before startChecking, so the first test uses the
					// new values.
					tc.setInterval(interval);
					tc.setTarget(IPaddress, port, timeout);
					tc.startChecking();
					hostname.setDisable(true);
					portNumber.setDisable(true);
					checkInterval.setDisable(true);
					TCPtimeout.setDisable(true);
				} else {
					// Clearing the box makes the next tick take the stop branch, which keeps the
					// message.
					checking.setSelected(false);
					errorMsg.setStyle("-fx-background-color: #ffc0c0;");
				}
			}
		} else {
			tc.stopChecking();
			// The prompt comes back only when a running test stops, so a rejected input's message
			// stays.
			if (isChecking) {
				errorMsg.setText("Enter data and check Start");
				errorMsg.setStyle("-fx-background-color: #c0c0ff;");
			}
			isChecking = false;
			hostname.setDisable(false);
			portNumber.setDisable(false);
			checkInterval.setDisable(false);
			TCPtimeout.setDisable(false);
		}
	} // parseUI

} // ObteVia
