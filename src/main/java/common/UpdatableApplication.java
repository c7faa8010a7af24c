package common;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Implemented by applications that can report their title and check for newer versions of
 * themselves.
 */
public interface UpdatableApplication {
    
    public String getApplicationTitle();
    
    /**
     * Finds out whether an update is available.
     * 
     * @return {@code true} if an update is available; {@code false} otherwise
     * @throws MalformedURLException
     *             see {@link URL#openConnection()}
     * @throws IOException
     *             see {@link URL#openConnection()}
     */
    public boolean isUpdateAvailable() throws MalformedURLException, IOException;
    
    /**
     * The flags control whether a failed check is reported to the user and whether the check runs
     * even when it would otherwise be skipped.
     */
    public void checkUpdates(boolean showMessageOnFail, boolean forceCheck);
    
}
