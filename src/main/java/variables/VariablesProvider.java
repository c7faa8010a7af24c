package variables;

import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/** Static class for getting the variables of an EmulatableSystem. */
public final class VariablesProvider {

    /** Disabled constructor to make it noninstantiable. */
    private VariablesProvider() {
    }

    /** Returns a new Variables object for the EmulatableSystem object. */
    public static Variables getVariables(final EmulatableSystem system) {
        // MasterSystem is tested first, then MSX, then GameBoy. Any other system returns null, so
        // callers must handle a missing result.
        if (system instanceof MasterSystem) {
            return new MasterSystemVariables((MasterSystem) system);
        } else if (system instanceof MSX) {
            return new MSXVariables((MSX) system);
        } else if (system instanceof GameBoy) {
            return new GameBoyVariables((GameBoy) system);
        } else {
            return null;
        }
    }

}
