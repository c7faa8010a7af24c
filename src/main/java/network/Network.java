package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Game Boy link cable between two running instances over TCP: one side listens, the other
 * connects. Each byte sent is the data of a transfer clocked by the sender; the peer answers it
 * with one byte. Two transfers clocked on both sides at once end with each other's byte and are
 * not answered. Without a peer, a transfer on the own clock ends at once with 0xFF, as if no cable
 * were plugged in, so the emulation never waits for it.
 */
public class Network {

	private SerialTransferListener listener;
	private ServerSocket serverSocket;
	private Socket socket;
	private OutputStream out;
	/** A transfer on the own clock was sent and waits for the peer's byte. */
	private boolean waitingForData;
	/** The data of a transfer waiting for the peer's clock, -1 when there is none. */
	private int externalData = -1;

	public void setSerialTransferListener(SerialTransferListener listener) {
		this.listener = listener;
	}

	/**
	 * Accepts peers on the given local address and port in the background, one at a time.
	 */
	public void listen(String host, int port) throws IOException {
		// The backlog of 1 and the single accept loop allow one peer at a time.
		final ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getByName(host));
		this.serverSocket = serverSocket;
		startThread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = serverSocket.accept();
						// receive blocks until this peer is gone, and only then is the next peer
						// accepted.
						link(socket);
						receive(socket);
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	/**
	 * Connects to a peer listening on host and port.
	 */
	public void connect(String host, int port) throws IOException {
		final Socket socket = new Socket(host, port);
		// Linking before the thread starts sets out, so a transfer started right after connect
		// already reaches the peer.
		link(socket);
		startThread(new Runnable() {
			@Override
			public void run() {
				receive(socket);
			}
		});
	}

	public synchronized void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Starts a transfer of data (SB). Bit 0 of control (SC) selects the own clock; otherwise the
	 * transfer waits for the peer's clock.
	 */
	public synchronized void startSerialTransfer(int data, int control) {
		// On the peer's clock nothing is sent; the data waits until a byte from the peer clocks
		// it.
		if ((control & 1) == 0) {
			externalData = data;
			return;
		}
		// The listener must be set before the first transfer; it is used without a null check.
		listener.transferStarted();
		if (out != null) {
			// Set before sending. If the write fails, it is cleared and the transfer ends with
			// 0xFF, as with no peer.
			waitingForData = true;
			if (send(data)) {
				return;
			}
			waitingForData = false;
		}
		listener.transferFinished(0xFF);
	}

	private static void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "Link Cable");
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void link(Socket socket) throws IOException {
		// Each transfer is a single byte, and delayed sending would hold it back and stall both
		// sides.
		socket.setTcpNoDelay(true);
		this.socket = socket;
		out = socket.getOutputStream();
	}

	private void receive(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			int data;
			while ((data = in.read()) >= 0) {
				received(data);
			}
		} catch (IOException e) {
			// the peer is gone
		}
		disconnected(socket);
	}

	private synchronized void received(int data) {
		// This also covers transfers clocked on both sides at once: the peer's byte ends ours and
		// gets no answer.
		if (waitingForData) {
			waitingForData = false;
			listener.transferFinished(data);
			return;
		}
		// The peer clocks a transfer: a waiting transfer takes part in it, else 0xFF goes back.
		int answer = 0xFF;
		if (externalData >= 0) {
			answer = externalData;
			externalData = -1;
			listener.transferStarted();
			listener.transferFinished(data);
		}
		// A byte is sent back in every case, so the peer's clocked transfer always ends.
		send(answer);
	}

	private synchronized void disconnected(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		// Only the current link resets state, so an older socket closing cannot cut off a newer
		// peer.
		if (this.socket == socket) {
			this.socket = null;
			out = null;
			// A transfer left waiting ends with 0xFF, so the emulation never waits for a lost
			// peer.
			if (waitingForData) {
				waitingForData = false;
				listener.transferFinished(0xFF);
			}
		}
	}

	/**
	 * Not synchronized itself; it is only called from synchronized methods, so out cannot change
	 * during a write.
	 */
	private boolean send(int data) {
		try {
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
