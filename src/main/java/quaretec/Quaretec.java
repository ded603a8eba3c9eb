package quaretec;

import hu.soft4d.minerva.ssm.SSMFactory;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import stsimulator.STSimulator;
import stsimulator.interpreter.javacc.DumontParser;
import stsimulator.sts.SymbolicTransitionSystem;
import stsimulator.types.ST_PseudoPosDouble;

/**
 * All state is static, so one model, one pair of server connections and one tester exist per JVM.
 */
public class Quaretec {

	/** default settings for quaretec. */
	static Properties defaultProps;

	/**
	 * current set of properties: configuration current state. Defaults will be used with default value.
	 * 
	 * @see Properties
	 */
	static Properties props;

	private static String getLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			return "localhost";
		}
	}

	static {
		defaultProps = new Properties(); // the defaul settings
		defaultProps.setProperty("solverPort", "60002");
		defaultProps.setProperty("qsdePort", "60001");
		// The host name is resolved once, at class load; if resolution fails, "localhost" is the
		// default.
		defaultProps.setProperty("solverAdr", getLocalHost());
		defaultProps.setProperty("qsdeAdr", getLocalHost());
		defaultProps.setProperty("alwaysNewInputs", "false");
		defaultProps.setProperty("useQSDE", "true");
		defaultProps.setProperty("rememberTrace", "false");
		defaultProps.setProperty("DEBUGMODE", "false");
		defaultProps.setProperty("useLogMonitor", "true");
		defaultProps.setProperty("useLogFile", "false");
		defaultProps.setProperty("logFile", "(none)");
		defaultProps.setProperty("numberOfLogfiles", "1");
		defaultProps.setProperty("bytesPerLogFile", "65536");

		/* WSDL based model settings */
		defaultProps.setProperty("WSDLUrl", "");
		defaultProps.setProperty("SSMUrl", "");
		defaultProps.setProperty("Service", "");
		defaultProps.setProperty("Port", "");

		/* UML based model settings */
		defaultProps.setProperty("XMIFile", "");
		defaultProps.setProperty("SSMName", "");

		// Keys missing from the loaded file fall back to defaultProps, and store() writes only
		// keys set explicitly in props.
		props = new Properties(defaultProps); // the current, loaded settings
	}
	/** the logger of the app */
	private static Logger logger = Logger.getLogger("quaretec");
	/** the main frame of the tool */
	private static MainFrame mf;
	/** the symbolic transition system of the generated SSM */
	private static SymbolicTransitionSystem sts;
	/** the namespace to be used */
	private static String namespace;
	/** the connection to tree solver socket */
	private static Socket solverSocket = null;
	/** the connection to QSDE socket */
	private static Socket qsdeSocket = null;
	/** communication to treeSolver */
	private static PrintWriter solverOut;
	/** communication from treeSolver */
	private static BufferedReader solverIn;
	/** communication to QSDE */
	private static PrintWriter qsdeOut;
	/** communication from QSDE */
	private static BufferedReader qsdeIn;
	/** the symbolic simulator */
	private static STSimulator sim;
	/** the WSDL file */
	private static URL WSDLUrl;
	/** the on-the-fly tester worker */
	private static OnTheFlyTester tester;
	/** the basic test event dispatcher utility */
	private static TestEventDispatcher ted;
	/** we have to keep and update the progress bars */
	private static CoverageListener coverageListener;
	/** we have to keep and update the failure button */
	private static FailureListener fl;
	/** Was the text handler added to the application already? */
	private static boolean textHandlerAdded = false;
	/** Was the file handler added to the application already? */
	private static boolean fileHandlerAdded = false;
	/** Has to be shut down when testing ends */
	private static FileHandler theFileHandler;
	/** Has testing been started? */
	private static boolean testingHasStarted = false;

	/**
	 * The main method loads the configuration, shows up the main frame and initialises some listener parts.
	 */
	public static void main(String[] args) {

		// The frame is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {

			public void run() {

				// A missing or unreadable config file is ignored, and the defaults then apply.
				// try to load the config file
				try (FileInputStream fis = new FileInputStream(System.getProperty("user.home") + System.getProperty("file.separator") + ".quaretec.properties")) {
					props.load(fis);
				} catch (Exception ex) { }

				// launch the frame
				mf = new MainFrame();
				mf.setVisible(true);

				// create a listener for progress bars
				coverageListener = new CoverageListener(mf.getLocationBar(), mf.getSwitchBar());
				
				fl = new FailureListener(mf);
			}
		});
	}

	/**
	 * Mirrors the tester's "lcov" and "scov" events on the two progress bars. The new value must
	 * be a Double, or the cast throws.
	 */
	static class CoverageListener implements PropertyChangeListener {
		/* the progress bars have to be set */

		private JProgressBar loc, swi;

		CoverageListener(JProgressBar loc, JProgressBar swi) {
			this.loc = loc;
			this.swi = swi;
		}

		public void propertyChange(PropertyChangeEvent e) {
			String propertyName = e.getPropertyName();
			if ("lcov".equals(propertyName)) {
				// Rounds to the nearest int, e.g. 66.6 becomes 67.
				loc.setValue((int) Math.round((Double) e.getNewValue()));
			} else if ("scov".equals(propertyName)) {
				swi.setValue((int) Math.round((Double) e.getNewValue()));
			}
		}
	}
	
	/**
	 * Tells the main frame when the tester fires its "failure" event.
	 */
	static class FailureListener implements PropertyChangeListener {

		private MainFrame mf;
		
		FailureListener(MainFrame mf) {
			this.mf = mf;
		}

		public void propertyChange(PropertyChangeEvent e) {
			String propertyName = e.getPropertyName();
			if ("failure".equals(propertyName)) {
				mf.failureDetected();
			}
		}
	}	

	/**
	 * Generates SSM protocol model from WSDL.
	 *
	 * @param WSDLUrl
	 *            the url of the .wsdl file
	 * @param SSMUrl
	 *            the url of the SSM
	 * @param service
	 *            the name of the service to be selected
	 * @param port
	 *            the name of the port to be selected
	 */
	static boolean generateSSMFromXML(URL WSDLUrl, URL SSMUrl, String service, String port, Component parent) {

		// add textarea handler if not yet done
		if (Boolean.valueOf(props.getProperty("useLogMonitor")) && !textHandlerAdded) {
			// The flag keeps this handler on the logger at most once, as its class comment
			// requires; otherwise every later generation would print each line again. mf must
			// already exist.
			logger.addHandler(new JTextAreaHandler(mf.getJTextArea()));
			textHandlerAdded = true;
		}

		// add a file handler, if needed
		if (Boolean.valueOf(props.getProperty("useLogFile")) && !fileHandlerAdded) {
			try {
				// A non-numeric size or count throws NumberFormatException, which these catches do
				// not handle. If creation fails, the flag stays false, so the next generation
				// tries again.
				theFileHandler = new FileHandler(
						props.getProperty("logFile"),
						// limit of any one file
						Integer.parseInt(props.getProperty("bytesPerLogFile")),
						// number of logfiles
						Integer.parseInt(props.getProperty("numberOfLogfiles")));
						
				logger.addHandler(theFileHandler);
				fileHandlerAdded = true;
			} catch (SecurityException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Kept for setupSimulator, which builds the web service client from it.
		Quaretec.WSDLUrl = WSDLUrl;

		try {
			// Any failure here, including a null URL, shows a dialog and returns false, so sts
			// then keeps the previous model or null.
			SSMFactory ssmf = SSMFactory.getFactoryFromWSDL(WSDLUrl.toString(), SSMUrl.toString(), service, port);
			sts = ssmf.getSSM();
			namespace = ssmf.getNamespace();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Couldn't generate SSM (see exception)!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		System.out.println("SSM generated:");
		System.out.println(sts);
		System.out.println("\n\n");

		try {
			// The model counts as usable only once parsers are attached to its switches; each
			// parse problem gets its own dialog.
			sts.attachParsersToSwitches();
			return true;
		} catch (SymbolicTransitionSystem.NonConsistentSTSException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "The generated SSM is not consistent!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (DumontParser.IllegalTypeException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Illegal type in switches found!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (SymbolicTransitionSystem.SwitchParseException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Switch parse exception!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Same as generateSSMFromXML, except that the WSDL URL comes from the model; a malformed URI
	 * falls into the general catch.
	 */
	static boolean generateSSMFromUML(String modelName, String ssmName, Component parent) {

		// add textarea handler if not yet done
		if (Boolean.valueOf(props.getProperty("useLogMonitor")) && !textHandlerAdded) {
			logger.addHandler(new JTextAreaHandler(mf.getJTextArea()));
			textHandlerAdded = true;
		}

		// add a file handler, if needed
		if (Boolean.valueOf(props.getProperty("useLogFile")) && !fileHandlerAdded) {
			try {
				theFileHandler = new FileHandler(
						props.getProperty("logFile"),
						// limit of any one file
						Integer.parseInt(props.getProperty("bytesPerLogFile")),
						// number of logfiles
						Integer.parseInt(props.getProperty("numberOfLogfiles")));
						
				logger.addHandler(theFileHandler);
				fileHandlerAdded = true;
			} catch (SecurityException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		try {
			SSMFactory ssmf = SSMFactory.getFactoryFromUML(modelName, ssmName);
			sts = ssmf.getSSM();
			namespace = ssmf.getNamespace();
			// Must be set here because setupSimulator reads WSDLUrl.
			WSDLUrl = new URL(ssmf.getWsdlUri());
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Couldn't generate SSM (see exception)!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		System.out.println("SSM generated:");
		System.out.println(sts);
		System.out.println("\n\n");

		try {
			sts.attachParsersToSwitches();
			return true;
		} catch (SymbolicTransitionSystem.NonConsistentSTSException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "The generated SSM is not consistent!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (DumontParser.IllegalTypeException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Illegal type in switches found!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (SymbolicTransitionSystem.SwitchParseException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Switch parse exception!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Connects to treeSolver, according to the current config.
	 * 
	 * @param parent
	 *            the parent where the option dialog has to be placed.
	 * @return true, on success.
	 */
	public static boolean connectToSolver(Component parent) {

		// An existing socket is reused as is, without checking that it is still open.
		if (solverSocket != null) return true;

		try {
			solverSocket = new Socket(props.getProperty("solverAdr"), Integer.parseInt(props.getProperty("solverPort")));
			logger.info("treeSolver is bound to local port " + solverSocket.getLocalPort());
			// Autoflush is on, so every println reaches the solver at once.
			solverOut = new PrintWriter(solverSocket.getOutputStream(), true);
			solverIn = new BufferedReader(new InputStreamReader(solverSocket.getInputStream()));

			// get welcome message
			String welcomeMessage = solverIn.readLine();
			logger.info("treeSolver sends: " + welcomeMessage);

			return true;

		} catch (UnknownHostException ex) {

			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Unkown treeSolver host!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;

		} catch (IOException ex) {

			ex.printStackTrace();
			// A socket whose welcome line could not be read is dropped, so the next call connects again.
			try {
				if (solverSocket != null) solverSocket.close();
			} catch (IOException closing) { }
			solverSocket = null;

			JOptionPane.showMessageDialog(parent, "IOException with treeSolver!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Connects to QSDE, according to the current config.
	 * 
	 * @param parent
	 *            the parent where the option dialog has to be placed.
	 * @return true on success.
	 */
	public static boolean connectToQSDE(Component parent) {

		// An existing socket is reused. Unlike the solver, QSDE is not expected to send a
		// greeting.
		if (qsdeSocket != null) return true;

		try {
			qsdeSocket = new Socket(props.getProperty("qsdeAdr"), Integer.parseInt(props.getProperty("qsdePort")));
			logger.info("qsdeServer is bound to local port " + qsdeSocket.getLocalPort());
			qsdeOut = new PrintWriter(qsdeSocket.getOutputStream(), true);
			qsdeIn = new BufferedReader(new InputStreamReader(qsdeSocket.getInputStream()));

			return true;

		} catch (UnknownHostException ex) {

			ex.printStackTrace();

			JOptionPane.showMessageDialog(parent, "Unkown Quick Sequence Diagram Editor host!", "Error", JOptionPane.ERROR_MESSAGE);

			return false;

		} catch (IOException ex) {

			ex.printStackTrace();

			JOptionPane.showMessageDialog(parent, "IOException with Quick Sequence Diagram Editor!", "Error", JOptionPane.ERROR_MESSAGE);

			return false;
		}
	}

	/**
	 * To disconnect from servers
	 */
	public static void endSocketConnections() {

		/** say bye on treeSolver socket and quit last connection */
		if (solverSocket != null) {
			// The solver is told "bye." before its socket closes.
			solverOut.println("bye.");
			try {
				solverSocket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		/** say bye on QSDE socket and quit last connection */
		if (qsdeSocket != null && testingHasStarted) {
			System.out.println(qsdeSocket);
			qsdeOut.println("end");
			try {
				solverSocket.close();
				qsdeSocket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * We set up our simulator and all that should be done before running startTesting()
	 */
	public static boolean setupSimulator(Component parent) {
		try {
			// This needs a generated sts and, in practice, a connected solverSocket, so it comes
			// after generation and connectToSolver.
			sim = new STSimulator(sts, solverSocket, logger);
		} catch (DumontParser.RuntimeViolation ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Simulator discovered a runtime violation!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Simulator had an IOException!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (Boolean.valueOf(props.getProperty("useQSDE"))) {
			try {
				// With useQSDE on, connectToQSDE must have succeeded first.
				sim.setDisplaySocket(qsdeSocket, "Quaretec");
			} catch (IOException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(parent, "Could not set the display socket!", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		sim.setGlobalNewInputs(Boolean.valueOf(props.getProperty("alwaysNewInputs")));
		sim.setRemeberSuspensionTrace(Boolean.valueOf(props.getProperty("rememberTrace")));

		// This sets a static field shared by every ST_PseudoPosDouble in the JVM.
		ST_PseudoPosDouble.postPointLength = 2;

		// create the test event dispatcher
		System.out.println("WSDLUrl: " + WSDLUrl);
		System.out.println(new QName(namespace, sts.getServices().iterator().next().getName()));
		System.out.println(sts.getServices().iterator().next().getPorts().iterator().next().getName());
		System.out.println(namespace);

		// Only the first service of the model, and its first port, are used. Which one is first
		// follows the set's iteration order, and an empty set throws NoSuchElementException.
		javax.xml.ws.Service s = javax.xml.ws.Service.create(WSDLUrl, new QName(namespace, sts.getServices().iterator().next().getName()));

		String portname = sts.getServices().iterator().next().getPorts().iterator().next().getName();

		QName portQName = new QName(namespace, portname);

		// MESSAGE mode exchanges whole SOAPMessage envelopes, not just payloads.
		ted = new TestEventDispatcher(sts, s.createDispatch(portQName, SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE), namespace, logger, mf);

		tester = new OnTheFlyTester(parent, sim, ted, logger);

		tester.addPropertyChangeListener(coverageListener);
		tester.addPropertyChangeListener(fl);
		return true;
	}

	static void startTesting(Component parent) {
		// A SwingWorker runs only once, so a finished tester is replaced by a new one sharing sim
		// and ted. Calling execute on a worker that is still running has no effect.
		if (tester.getState() == SwingWorker.StateValue.DONE) {
			tester = new OnTheFlyTester(parent, sim, ted, logger);
			tester.addPropertyChangeListener(coverageListener);
			tester.addPropertyChangeListener(fl);
		}
		tester.execute();
		testingHasStarted = true;
	}

	static void stopTestingPressed() {
		// setupSimulator must have succeeded, or tester is null.
		tester.stopTesting();
	}

	static void endQSDESession() {
		if (qsdeSocket != null) {
			qsdeOut.println("end");
			try {
				qsdeSocket.close();
				// Reset so that connectToQSDE opens a new connection next time.
				qsdeSocket = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Hook-In method to set up some flags after testing has ended, properly.
	 */
	static void testingHasEnded() {
		testingHasStarted = false;
		if (theFileHandler != null) {
			// The handler of this run is closed and taken off the logger.
			theFileHandler.close();
			logger.removeHandler(theFileHandler);
		}
		theFileHandler = null;
		// Lets the next generation create a new file handler.
		fileHandlerAdded = false;
	}

	static boolean simRemembersTrace() {
		return sim.getRememberSuspensionTraces();
	}

	static String getDetailedCoverage() {
		return sim.getCoverageStatus();
	}

	static String getQSDEInput() {
		return sim.suspensionTraceAsQSDE();
	}

	static void saveProperties(Component parent) {

		// save changes

		try {
			// Same path that main loads from.
			FileOutputStream fos = new FileOutputStream(System.getProperty("user.home") + System.getProperty("file.separator") + ".quaretec.properties");
			props.store(fos, "The configuration of Quaretec");
			fos.close();

		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Couldn't save configuration (see exception)!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	static Properties getDefaultProperties() {
		// This returns the live table itself; changing it changes what props falls back to.
		return defaultProps;
	}

	static String getDotInput() {
		return sim.asDotFormat();
	}
}
