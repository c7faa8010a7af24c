package ralnovio.gameboy;

import java.io.File;
import java.io.IOException;

import ralnovio.SaveState;

/**
 * Save states that are compatible with the GameBoy.
 */
public abstract class GBSaveState implements SaveState {

    /**
     * Instances come only from subclasses. Callers go through from(File, File).
     */
    protected GBSaveState() {
    }

    /**
     * Create a GBSaveState instance from a File.
     *
     * @param saveStateFile the File located on disk.
     * @return a newly-instantiated GBSaveState class.
     */
    public static GBSaveState from(File saveStateFile, File arcLevelFile) throws IOException {
        // Only the BGB reader receives arcLevelFile. A null result means it did not take the file,
        // and the BESS reader is tried instead.
        GBSaveState state = BGBSaveState.from(saveStateFile, arcLevelFile);
        if (state != null) {
            // first try BGB first
            return state;
        }
        // that failed, try BESS
        return BESSSaveState.from(saveStateFile);
    }
}
