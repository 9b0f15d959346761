package arc.network;

/**
 * Corrupt messages from the network.
 */
public class Network$ExCorrupt extends Exception {
}
