package arc.network;

/**
 * End of Stream exception.
 */
public class Network$ExEOS extends Network$ExIO {
	public Network$ExEOS () {
		super ("Unexpected end of stream");
	}
}
