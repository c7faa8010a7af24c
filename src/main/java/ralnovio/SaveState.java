package ralnovio;

import java.io.File;
import java.io.IOException;

import system.EmulatableSystem;

/**
 * A state that an emulatable system can be set to.
 */
public interface SaveState {

    /**
     * @return an EmulatableSystem state instance that represents this state.
     */
    EmulatableSystem.State getState();

    /**
     * Convert the save to file and write it to disk.
     *
     * @param file where to write the state to.
     * @throws java.io.IOException if any exception occurs writing to the file.
     */
    void writeToFile(File file) throws IOException;
}
