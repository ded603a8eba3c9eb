/*
 * Drives Quaretec end to end through its main window. The one-time setup writes a properties file
 * into a temporary home, sends standard output into a buffer, starts the local servers and
 * Quaretec, then takes the main window. Each test clicks menu items on the event thread, polls for
 * dialogs or printed lines, and reads and closes the dialogs. Helpers build changed copies of the
 * example WSDL and behaviour files to provoke refusals, failures and broken responses.
 * Quaretec.props, the window's setup flag and the socket sessions carry over between tests, so
 * their name order matters.
 */
package quaretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives Quaretec as a user does, through Quaretec.main and its main window, with the stand-in servers
 * of stubs/ running. The tests run in name order, as they share Quaretec's static state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuaretecTest {

	/** the example model files */
	private static final Path EXAMPLE = Paths.get("stubs/example").toAbsolutePath();
	/** the home folder that holds the properties file */
	private static Path home;
	/** all that is printed, by Quaretec and the stand-in servers */
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** the main window */
	private static MainFrame frame;

	@BeforeClass
	public static void startStandInsAndQuaretec() throws Exception {
		home = Files.createTempDirectory("quaretec");
		// user.home is redirected before Quaretec.main runs, so the properties file written next
		// is the one in the home folder Quaretec sees.
		System.setProperty("user.home", home.toString());
		// Only these keys are written; others such as bytesPerLogFile keep their defaults, which
		// the settings test shows are 65536 for bytesPerLogFile and empty for SSMName.
		Files.writeString(home.resolve(".quaretec.properties"), String.join("\n", "solverAdr=localhost", "qsdeAdr=localhost", "rememberTrace=true", "DEBUGMODE=true", "useLogFile=true", "logFile=" + home.resolve("quaretec.log"), "WSDLUrl=" + EXAMPLE.resolve("calc.wsdl").toUri(), "SSMUrl=" + EXAMPLE.resolve("calc.ssm.xml").toUri(), "Service=CalcService", "Port=CalcPort", "XMIFile=" + EXAMPLE.resolve("calc.xmi"), "SSMName=CalcAdd"));
		// System.out is replaced before the servers start, so their lines, such as "treeSolver:
		// …", "QSDE: …" and "note: …", land in printed with autoflush on.
		System.setOut(new PrintStream(printed, true));
		// With no arguments the treeSolver listens on 60002, the display on 60001, and the web
		// service is published at localhost:60003/calc.
		standins.StandIns.main(new String[0]);
		Quaretec.main(new String[0]);
		waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
		// The first frame is taken as the main window, as the cast assumes.
		frame = (MainFrame) Frame.getFrames()[0];
	}

	@Test
	public void aSettingsAreLoadedSavedAndReset() throws Exception {
		// Edit settings opens a modal dialog inside its handler, so invokeAndWait would block
		// until the dialog closed; invokeLater leaves the test thread free to find it.
		click("Edit settings");
		JDialog dialog = dialog();
		// editSettings lays out label and field pairs, so one place after the label SSMName is its
		// text field.
		assertEquals("CalcAdd", ((JTextField) find(dialog, "SSMName", 1)).getText());
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(dialog, "bytesPerLogFile", 1)).setText("70000"));
		// Save makes the blocked showOptionDialog return 0 only after this event ends, so the
		// saved file is polled for rather than read at once.
		SwingUtilities.invokeAndWait(((AbstractButton) find(dialog, "Save", 0))::doClick);
		waitFor(() -> read(home.resolve(".quaretec.properties")).contains("bytesPerLogFile=70000"));

		click("Edit settings");
		JDialog again = dialog();
		// Defaults refills every field from getDefaultProperties without touching Quaretec.props;
		// Cancel then returns 1, so the saved 70000 must survive.
		SwingUtilities.invokeAndWait(((AbstractButton) find(again, "Defaults", 0))::doClick);
		assertEquals("65536", ((JTextField) find(again, "bytesPerLogFile", 1)).getText());
		assertEquals("", ((JTextField) find(again, "SSMName", 1)).getText());
		SwingUtilities.invokeAndWait(((AbstractButton) find(again, "Cancel", 0))::doClick);
		assertEquals("70000", Quaretec.props.getProperty("bytesPerLogFile"));
	}

	@Test
	public void bModelsAreGeneratedFromUMLAndWSDLAndBrokenOnesRefused() throws Exception {
		// Called directly rather than through the menu; the assertions look for the generated
		// model's services, messages and switches in the printed output.
		assertTrue(Quaretec.generateSSMFromUML(EXAMPLE.resolve("calc.xmi").toString(), "CalcAdd", null));
		assertTrue(printed.toString().contains("Services: [CalcService[CalcPort]]\nMessages:\n\tINPUT add[a: ST_Int, b: ST_Int] of add REQUESTRESPONSE at CalcPort\n\tOUTPUT addResponse[sum: ST_Int]"));
		assertTrue(printed.toString().contains("\tidle -> adding: add [a > 0] {expected = a + b}"));
		// An empty target leaves the behaviour copy unchanged, and the blank service and port make
		// SSMFactory take the first of each.
		assertTrue(Quaretec.generateSSMFromXML(EXAMPLE.resolve("calc.wsdl").toUri().toURL(), behaviour("", ""), "", "", null));
		// order shows the WSDL's complex type and enumeration; note has no output part, so it is
		// ONEWAY.
		assertTrue(printed.toString().contains("\tINPUT order[item: Item[[name, ST_String], [qty, ST_Int]], pack: Size[S, M, L]] of order REQUESTRESPONSE"));
		assertTrue(printed.toString().contains("\tINPUT note[text: ST_String] of note ONEWAY"));

		// Each refusal changes one piece of the behaviour file and expects the text of the error
		// dialog that generation shows.
		assertEquals("The generated SSM is not consistent!", refused("message=\"note\"", "message=\"nope\""));
		assertEquals("Switch parse exception!", refused("notes lt 3", "notes lt"));
		assertEquals("Illegal type in switches found!", refused("notes + 1", "count + 1"));
		assertEquals("Couldn't generate SSM (see exception)!", refused("type=\"int\"", "type=\"byte\""));
	}

	@Test
	public void cRunThroughTheFrameCoversTheModel() throws Exception {
		// Start sets up the solver, the display and the simulator on its first use, then enables
		// every item of the Model and Testing menus; Stop and the other items below only work
		// after that.
		SwingUtilities.invokeAndWait(item("Generate from WSDL")::doClick);
		SwingUtilities.invokeAndWait(item("Start")::doClick);
		waitFor(() -> frame.getLocationBar().getValue() == 100 && frame.getSwitchBar().getValue() == 100);
		SwingUtilities.invokeAndWait(item("Stop")::doClick);
		// a second Stop finds the log file already closed
		SwingUtilities.invokeAndWait(item("Stop")::doClick);
		// The pause lets the stopped run settle; two reads of the trace half a second apart that
		// match show no step was added after Stop.
		Thread.sleep(500);
		String trace = textOf("Suspension trace");
		Thread.sleep(500);
		assertEquals("the run has stopped", trace, textOf("Suspension trace"));

		// The trace begins with the diagram's objects; inputs are written tester:sut., outputs
		// sut:tester.
		assertTrue(trace.startsWith("tester:Tester\nsut:SUT\n\ntester:sut."));
		assertTrue(trace.contains("\ntester:sut.note(text="));
		assertTrue(trace.matches("(?s).*\nsut:tester.addResponse\\(sum=[0-9]+\\)\n.*"));
		assertTrue(trace.matches("(?s).*\ntester:sut.order\\(item=\\[[a-z]*, [0-9]+\\], pack=[SML]\\)\nsut:tester.orderResponse\\(total=[0-9]+\\).*"));
		// alwaysNewInputs is false, and the guard of add does not depend on the location: its first solution is kept
		assertEquals(1, trace.lines().filter(line -> line.startsWith("tester:sut.add(")).distinct().count());
		// The display server prints its first line, the diagram's name, and then each step it
		// receives.
		assertTrue(printed.toString().contains("QSDE: Quaretec\n") && printed.toString().contains("QSDE: tester:sut.add(a="));
		assertTrue(printed.toString().contains("note: "));

		// The text follows getCoverageStatus: both percentages, then covered and uncovered
		// locations and switches.
		assertTrue(textOf("Coverage details").startsWith("Location coverage: 100.0%\nSwitch coverage: 100.0%\ncovered location idle\n"));
		// asDotFormat marks inputs with ? and escapes the label's quotes.
		assertTrue(textOf("Show as dot").contains("\t\"idle\" -> \"ordering\" [label=\"?order [item.qty > 0] {expected = item.qty * (pack == 'L' ? 3 : pack == 'M' ? 2 : 1)}\"];\n"));
		String log = read(home.resolve("quaretec.log"));
		assertTrue(log.contains("treeSolver sends: treeSolver stand-in ready") && log.contains("note(text=") && log.contains("Envelope"));
		assertTrue(frame.getJTextArea().getText().contains(": The model was generated.\n") && frame.getJTextArea().getText().contains(": --> add(a="));
		// The failure button still shows its initial text, so no failure was reported.
		assertNotNull(find(frame, "No failure detected", 0));
	}

	@Test
	public void dAResponseTheModelForbidsIsAFailureAndOneItCannotJudgeAViolation() throws Exception {
		// The changed output guard rejects the service's correct sum, which ends the run as a
		// failure and turns the failure button red.
		assertEquals("Failure Detected!", run("sum == expected", "sum == expected + 1"));
		waitFor(() -> find(frame, "Failure detected!", 0) != null);
		assertEquals("Simulator discovered a runtime violation!", run("sum == expected", "sum + expected"));
	}

	/** @return the text of the dialog that ends a run with a changed example behaviour file */
	private static String run(String target, String replacement) throws Exception {
		// Regenerating sets the window's setup flag again, so the next Start reconnects and builds
		// a simulator for the new model.
		Quaretec.props.setProperty("SSMUrl", behaviour(target, replacement).toString());
		SwingUtilities.invokeAndWait(item("Generate from WSDL")::doClick);
		SwingUtilities.invokeAndWait(item("Start")::doClick);
		return close(dialog()).trim();
	}

	@Test
	public void eAResponseThatCannotBeReadEndsTheRunWithAnError() throws Exception {
		// without one-way calls, whose failure does not end the run
		Quaretec.props.setProperty("SSMUrl", behaviour("notes lt 3", "notes lt 0").toString());
		// Port 60009 has no listener, so calls to the service are refused; the behaviour change
		// above stays in place for all three runs.
		assertTrue(brokenRun("localhost:60003", "localhost:60009").contains("Connection refused"));
		// The WSDL now declares a part that the service's response does not carry.
		assertEquals("SOAP response does not contain data for type:\nST_Int", brokenRun("<part name=\"sum\" type=\"xsd:int\"/>", "<part name=\"sum\" type=\"xsd:int\"/><part name=\"rest\" type=\"xsd:int\"/>"));
		// total is declared as the complex type Item, while the service answers with a single
		// number.
		assertTrue(brokenRun("<part name=\"total\" type=\"xsd:int\"/>", "<part name=\"total\" type=\"tns:Item\"/>").startsWith("Wrong number of complex type elements in SOAP response"));
	}

	/** @return the text of the error dialog of a run with a changed example WSDL file, after the run has ended without an exception */
	private static String brokenRun(String target, String replacement) throws Exception {
		Quaretec.props.setProperty("WSDLUrl", changed("calc.wsdl", target, replacement).toString());
		SwingUtilities.invokeAndWait(item("Generate from WSDL")::doClick);
		SwingUtilities.invokeAndWait(item("Start")::doClick);
		String text = close(dialog()).trim();
		// tester is private, so it is read by reflection; get waits at most 30 seconds for the
		// run's result, which must be true.
		Field tester = Quaretec.class.getDeclaredField("tester");
		tester.setAccessible(true);
		assertTrue(((OnTheFlyTester) tester.get(null)).get(30, TimeUnit.SECONDS));
		return text;
	}

	@Test
	public void fEndingSaysGoodbyeToTheServers() throws Exception {
		// The display server stops reading once it receives the line "end".
		SwingUtilities.invokeAndWait(item("End QSDE session")::doClick);
		waitFor(() -> printed.toString().contains("QSDE: end\n"));
		Quaretec.endSocketConnections();
		// The treeSolver server stops reading at "bye.", so its printing shows the session was
		// ended.
		waitFor(() -> printed.toString().contains("treeSolver: bye.\n"));
	}

	/** @return the URL of a copy of the example behaviour file in which target is replaced */
	private static URL behaviour(String target, String replacement) throws Exception {
		return changed("calc.ssm.xml", target, replacement);
	}

	/** @return the URL of a copy of the example file in which target is replaced */
	private static URL changed(String example, String target, String replacement) throws Exception {
		// Each call makes a new file in home whose name ends with the example's name.
		Path file = Files.createTempFile(home, "changed", example);
		// replace swaps every occurrence; when target is absent the copy is identical to the
		// example.
		Files.writeString(file, read(EXAMPLE.resolve(example)).replace(target, replacement));
		return file.toUri().toURL();
	}

	/** @return the text of the dialog that generation from the example WSDL and a changed behaviour file shows */
	private static String refused(String target, String replacement) throws Exception {
		URL wsdl = EXAMPLE.resolve("calc.wsdl").toUri().toURL(), changed = behaviour(target, replacement);
		new Thread(() -> Quaretec.generateSSMFromXML(wsdl, changed, "", "", null)).start();
		return close(dialog()).trim();
	}

	private static JMenuItem item(String text) {
		// Only the top-level items of each menu are searched, by exact text.
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i).getText().equals(text))
					return menu.getItem(i);
		}
		throw new AssertionError("No menu item " + text);
	}

	private static void click(String text) {
		// invokeLater returns at once, so a modal dialog the item opens cannot block the test
		// thread.
		SwingUtilities.invokeLater(item(text)::doClick);
	}

	/** @return the text of the dialog that the menu item opens */
	private static String textOf(String menuItem) throws Exception {
		click(menuItem);
		// texts ends each piece with a newline; the last one is dropped so the dialog's text
		// compares exactly.
		return close(dialog()).replaceFirst("\n$", "");
	}

	private static JDialog dialog() throws Exception {
		JDialog[] showing = new JDialog[1];
		// Of several showing dialogs, the last one in Window.getWindows is kept.
		waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					showing[0] = (JDialog) window;
			return showing[0] != null;
		});
		return showing[0];
	}

	/** @return the texts of the dialog's labels and text components, after closing it */
	private static String close(JDialog dialog) throws Exception {
		// The texts are read before dispose, while the components are still in place.
		String text = texts(dialog);
		SwingUtilities.invokeAndWait(dialog::dispose);
		return text;
	}

	private static String texts(Container container) {
		StringBuilder text = new StringBuilder();
		// Depth-first: each label with text and each text component adds its text and a newline.
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null)
				text.append(((JLabel) child).getText() + "\n");
			if (child instanceof JTextComponent)
				text.append(((JTextComponent) child).getText() + "\n");
			if (child instanceof Container)
				text.append(texts((Container) child));
		}
		return text.toString();
	}

	/** @return the component that stands after the label or button of that text, or that one itself */
	private static Component find(Container container, String text, int after) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			// after 0 returns the matching label or button itself, after 1 the component that
			// follows it among its siblings.
			if (children[i] instanceof JLabel && text.equals(((JLabel) children[i]).getText()) || children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText()))
				return children[i + after];
			Component found = children[i] instanceof Container ? find((Container) children[i], text, after) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception ex) {
			return "";
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 300 times, about 30 seconds, then checks once more so a timeout
		// fails as an assertion.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
