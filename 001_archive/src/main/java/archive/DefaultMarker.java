package archive;

/**
 * Marker implementation.
 * 
 */
public class DefaultMarker implements Marker2 {
}
