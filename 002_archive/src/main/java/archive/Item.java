package archive;

/**
 * Marker type with no members.
 */
public interface Item
{


} // Item
