package quaretec;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import stsimulator.STSimulator;
import stsimulator.interpreter.javacc.DumontParser;
import stsimulator.sts.InstantiatedMessage;
import stsimulator.sts.InstantiatedSwitch;
import stsimulator.sts.OperationKind;

/**
 * This class provides the actual testing implementation of Quaretec.
 *
 * It is implemented as SwingWorker, since it communicates with the rest of the user interface.
 */
public class OnTheFlyTester extends SwingWorker<Boolean, Void> {

	/** The simulator for the tests */
	private STSimulator sim;
	/** To send and receive SOAP messages */
	private TestEventDispatcher ted;
	/** pick random solutions */
	private Random random;
	/** to append log entries in threadsafe way */
	private Logger logger;
	/** parent component of the shown dialogs */
	private Component parent;
	/** to stop the testing */
	private volatile boolean endTesting;
	/** To determine informative events */
	private double oldScov, oldLcov;

	/**
	 * Runs on the worker thread. It always returns true, and the outcome is reported through the
	 * "failure" event and dialogs.
	 */
	@Override
	protected Boolean doInBackground() {

		try { // loop test process
			startTestLoop();
		} catch (STSimulator.EmptyInstantiatedLocationsException ex) {
			logger.severe("------ FAILURE DETECTED ------");
			// Old and new values differ, so the event fires and FailureListener marks the main
			// frame.
			firePropertyChange("failure", false, true);
			JOptionPane.showMessageDialog(parent, "Failure Detected!", "Failure", JOptionPane.ERROR_MESSAGE);
		} catch (DumontParser.RuntimeViolation ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Simulator discovered a runtime violation!", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Simulator had an IOException!", "Error", JOptionPane.ERROR_MESSAGE);
		}

		return true;
	}

	public OnTheFlyTester(Component parent, STSimulator sim, TestEventDispatcher ted, Logger logger) {

		this.random = new Random();
		this.endTesting = false;
		this.parent = parent;

		this.oldScov = 0.0;
		this.oldLcov = 0.0;

		this.ted = ted;
		this.sim = sim;
		this.logger = logger;

		if (Boolean.valueOf(Quaretec.props.getProperty("DEBUGMODE"))) {
			logger.info(sim.getStatus());
		}
	}

	private void startTestLoop() throws STSimulator.EmptyInstantiatedLocationsException, DumontParser.RuntimeViolation, IOException {

		InstantiatedMessage pendingInput, pendingOutput;

		// The flag is checked only between steps, so a stop takes effect after the current
		// exchange.
		while (!endTesting) {

			// compute the next input to stimulate IUT
			pendingInput = computeNextInput();
			if (pendingInput == null) {

				logger.info("No more inpus possible. SUT passed this test run.");
				endTesting = true;
				continue;
			}
			// a stimulation!
			logger.info("--> " + pendingInput.toString());

			// The input goes to the simulator before it is sent, so the model already waits for
			// the response.
			giveInstantiatedMessageToSSM(pendingInput);

			// If Message Exchange is request-response: together with sending out the SOAP message, we also get the response.
			// The response is subjected to the switches, as a SOAP message
			if (pendingInput.getMessage().getOperation().getKind() == OperationKind.REQUESTRESPONSE) {
				// A request-response call blocks until the reply, which then goes through the
				// switches like any message. One-way calls return nothing to check.
				pendingOutput = ted.invokeSync(pendingInput);
				// A failed call or an unreadable response has been reported, and ends the run.
				if (pendingOutput == null) break;
				logger.info("<-- " + pendingOutput.toString());
				giveInstantiatedMessageToSSM(pendingOutput);

			} else {
				// send out the SOAP message, without expecting a response
				ted.invokeOneWay(pendingInput);
			}
		}
	}

	/**
	 * Computes the next input to stimulate IUT.
	 * 
	 * A possibly instantiated message has to be returned. The simple algorithm tries to pick a random input, and asks simulator to solve it.
	 * 
	 * If no such input is possible (all solutions return falsely) or the simulator does not accept switch instantiations in any way, returns null.
	 */
	public InstantiatedMessage computeNextInput() throws DumontParser.RuntimeViolation, IOException {

		InstantiatedMessage nextInput = null;

		// get the possible set of inputs
		ArrayList<InstantiatedSwitch> inputs = new ArrayList<>(sim.getCurrentInputSwitches());

		// find the next input to be given

		// we use this to control if a solution is found
		boolean noSolutionFound = true;

		// A candidate with no solution is removed, so each switch is tried at most once per call
		// and the loop ends. For example, with 3 switches and the first unsolvable, the next pick
		// is from the remaining 2.
		while (!inputs.isEmpty() && noSolutionFound) {

			// get a random switch
			InstantiatedSwitch candidate = inputs.get(random.nextInt(inputs.size()));

			// get a solution for the random switch
			nextInput = sim.findSolution(candidate);

			if (nextInput == null) {
				// should try again with other candidates
				inputs.remove(candidate);
			} else {
				// solution found
				noSolutionFound = false;
			}
		}

		// null when no solution was found
		return nextInput;
	}

	/**
	 * Simulates IUT by giving im to Simulator.
	 * 
	 * Also checks out the results from sim, then.
	 */
	private void giveInstantiatedMessageToSSM(InstantiatedMessage im) throws STSimulator.EmptyInstantiatedLocationsException, DumontParser.RuntimeViolation {

		sim.processInstantiatedMessage(im);

		if (Boolean.valueOf(Quaretec.props.getProperty("DEBUGMODE"))) {
			logger.info(sim.getStatus());
		}

		double newLcov = sim.getLocationCoverage();
		double newScov = sim.getSwitchCoverage();

		// firePropertyChange sends nothing when old equals new, so the bars update only on a
		// change in coverage. A new tester starts again from 0.0.
		firePropertyChange("lcov", oldLcov, newLcov);
		firePropertyChange("scov", oldScov, newScov);

		oldLcov = newLcov;
		oldScov = newScov;

	}

	void stopTesting() {
		endTesting = true;
	}
}
