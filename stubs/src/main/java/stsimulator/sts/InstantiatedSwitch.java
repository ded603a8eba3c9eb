// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

/** A switch leaving a current location, with the values of the location variables there. */
public class InstantiatedSwitch {

	/** the switch */
	private final SymbolicTransitionSystem.Switch theSwitch;
	/** the values of the location variables */
	private final Valuation locationValuation;

	public InstantiatedSwitch(SymbolicTransitionSystem.Switch theSwitch, Valuation locationValuation) {
		this.theSwitch = theSwitch;
		this.locationValuation = locationValuation;
	}

	public SymbolicTransitionSystem.Switch getSwitch() {
		return theSwitch;
	}

	public Valuation getLocationValuation() {
		return locationValuation;
	}
}
