package arc.network;

import java.io.IOException;

/**
 * Network based exception.
 */
public class Network$ExIO extends IOException {
	public Network$ExIO() {

	}

	public Network$ExIO(String msg) {
		super(msg);
	}
}
