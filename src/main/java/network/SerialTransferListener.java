package network;

/**
 * Receives the progress of serial transfers over the link cable. The calls may come from the
 * network thread.
 */
public interface SerialTransferListener {

	/**
	 * A transfer has begun: by the own clock, or by the peer's clock for a waiting transfer.
	 */
	void transferStarted();

	/**
	 * The transfer has ended and serialData (0 to 255) was shifted in.
	 */
	void transferFinished(int serialData);
}
