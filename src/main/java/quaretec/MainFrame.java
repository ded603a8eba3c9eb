package quaretec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The main window: the log monitor, the location and switch coverage bars and the failure button, with
 * the menus for the model, the testing and the settings.
 */
public class MainFrame extends JFrame {

	/** the log monitor */
	private JTextArea jTextArea = new JTextArea(25, 90);
	/** the location coverage in percent */
	private JProgressBar locationBar = new JProgressBar(0, 100);
	/** the switch coverage in percent */
	private JProgressBar switchBar = new JProgressBar(0, 100);
	/** shows whether a failure was detected */
	private JButton failureButton = new JButton("No failure detected");
	/** enabled once a model was generated */
	private JMenuItem startItem;
	/** the menus; their items that need a simulator are enabled once it is set up */
	private JMenu testingMenu = new JMenu("Testing"), modelMenu = new JMenu("Model");
	/** Must the servers be connected and the simulator set up before the next start? */
	private boolean setupNeeded = true;

	public MainFrame() {
		super("Quaretec");
		jTextArea.setEditable(false);
		locationBar.setStringPainted(true);
		switchBar.setStringPainted(true);
		JPanel status = new JPanel(new GridLayout(3, 2));
		status.add(new JLabel("Location coverage"));
		status.add(locationBar);
		status.add(new JLabel("Switch coverage"));
		status.add(switchBar);
		status.add(new JLabel("Failure"));
		status.add(failureButton);
		add(new JScrollPane(jTextArea), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);

		item(modelMenu, "Generate from WSDL", e -> generateFromWSDL());
		item(modelMenu, "Generate from UML", e -> generated(Quaretec.generateSSMFromUML(Quaretec.props.getProperty("XMIFile"), Quaretec.props.getProperty("SSMName"), this)));
		item(modelMenu, "Show as dot", e -> showText("Model as dot", Quaretec.getDotInput())).setEnabled(false);
		startItem = item(testingMenu, "Start", e -> start());
		startItem.setEnabled(false);
		item(testingMenu, "Stop", e -> {
			Quaretec.stopTestingPressed();
			Quaretec.testingHasEnded();
		}).setEnabled(false);
		item(testingMenu, "Coverage details", e -> showText("Coverage", Quaretec.getDetailedCoverage())).setEnabled(false);
		item(testingMenu, "Suspension trace", e -> {
			if (Quaretec.simRemembersTrace())
				showText("Suspension trace", Quaretec.getQSDEInput());
			else
				JOptionPane.showMessageDialog(this, "The trace is not remembered: set rememberTrace to true.");
		}).setEnabled(false);
		item(testingMenu, "End QSDE session", e -> {
			Quaretec.endQSDESession();
			setupNeeded = true;
		});
		JMenu settingsMenu = new JMenu("Settings");
		item(settingsMenu, "Edit settings", e -> editSettings());
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(modelMenu);
		menuBar.add(testingMenu);
		menuBar.add(settingsMenu);
		setJMenuBar(menuBar);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				Quaretec.endSocketConnections();
			}
		});
		pack();
	}

	private static JMenuItem item(JMenu menu, String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		return menu.add(item);
	}

	private void generateFromWSDL() {
		try {
			generated(Quaretec.generateSSMFromXML(new URL(Quaretec.props.getProperty("WSDLUrl")), new URL(Quaretec.props.getProperty("SSMUrl")), Quaretec.props.getProperty("Service"), Quaretec.props.getProperty("Port"), this));
		} catch (MalformedURLException ex) {
			JOptionPane.showMessageDialog(this, "Malformed URL: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Lets a usable model be started; the next start sets the simulator up for it. */
	private void generated(boolean usable) {
		Logger.getLogger("quaretec").info(usable ? "The model was generated." : "No usable model was generated.");
		startItem.setEnabled(usable);
		setupNeeded = true;
	}

	private void start() {
		if (setupNeeded) {
			if (!Quaretec.connectToSolver(this) || Boolean.valueOf(Quaretec.props.getProperty("useQSDE")) && !Quaretec.connectToQSDE(this) || !Quaretec.setupSimulator(this))
				return;
			setupNeeded = false;
			for (JMenu menu : new JMenu[] { modelMenu, testingMenu })
				for (int i = 0; i < menu.getItemCount(); i++)
					menu.getItem(i).setEnabled(true);
		}
		Quaretec.startTesting(this);
	}

	/** Shows every setting with its current value; Save keeps and saves them, Defaults puts the defaults back. */
	private void editSettings() {
		Properties defaults = Quaretec.getDefaultProperties();
		TreeMap<String, JTextField> fields = new TreeMap<>();
		JPanel panel = new JPanel(new GridLayout(0, 2));
		for (String key : defaults.stringPropertyNames())
			fields.put(key, new JTextField(Quaretec.props.getProperty(key), 30));
		fields.forEach((key, field) -> {
			panel.add(new JLabel(key));
			panel.add(field);
		});
		JButton defaultsButton = new JButton("Defaults");
		defaultsButton.addActionListener(e -> fields.forEach((key, field) -> field.setText(defaults.getProperty(key))));
		if (JOptionPane.showOptionDialog(this, new Object[] { panel, defaultsButton }, "Settings", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] { "Save", "Cancel" }, "Save") == 0) {
			fields.forEach((key, field) -> Quaretec.props.setProperty(key, field.getText()));
			Quaretec.saveProperties(this);
		}
	}

	/** Shows a text in a scrolling dialog. */
	private void showText(String title, String text) {
		JTextArea area = new JTextArea(text, 25, 90);
		area.setEditable(false);
		JOptionPane.showMessageDialog(this, new JScrollPane(area), title, JOptionPane.PLAIN_MESSAGE);
	}

	JTextArea getJTextArea() {
		return jTextArea;
	}

	JProgressBar getLocationBar() {
		return locationBar;
	}

	JProgressBar getSwitchBar() {
		return switchBar;
	}

	/** Turns the failure button red. */
	void failureDetected() {
		failureButton.setBackground(Color.RED);
		failureButton.setText("Failure detected!");
	}

	/** Shows the message of a failed SOAP call. */
	void externalExceptionThrown(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
