package unnamed;

/**
 * Calls closeConnections(true) on the owner's client from a separate thread
 */
public final class MessagePoller extends Thread {
	private final ByteReader owner;

	public MessagePoller(ByteReader owner) {
		this.owner = owner;
	}

	public final void run() {
		ByteReader.getClient(owner).closeConnections(true);
	}
}
