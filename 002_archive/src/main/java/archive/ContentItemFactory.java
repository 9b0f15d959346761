/*
 * Creates a content item from a name and an untyped options object.
 */
package archive;

public interface ContentItemFactory {

    public ContentItem create(String name, Object opts);

}
