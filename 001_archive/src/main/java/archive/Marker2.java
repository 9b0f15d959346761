package archive;

/**
 * Marker interface.
 *  
 */
public interface Marker2 {
}
