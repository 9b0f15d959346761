package archive;

/**
 * Implementation of a <code>MimeType</code> which stores the type as a string.
 * <p>
 * All comparisons are done based on the string value of the type.  So,
 * <code>archive/zip</code> is a different type than <code>archive/ZIP</code>.
 */
public class SimpleMimeType implements MimeType, Comparable {

    private String mimeType;

    public SimpleMimeType(String mimeType) {

        this.mimeType = mimeType;

        // Throws on null or empty, so no instance with such a type is ever returned.
        if ((mimeType == null) || (mimeType.length() == 0)) {
            throw new AssertionError("MIME type cannot be null or empty");
        }
    }

    @Override
    public int hashCode() {
        return this.mimeType.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof MimeType) {

            MimeType mt = (MimeType) o;

            return (getName().equals(mt.getName()));

        } else {

            // Other objects compare by toString, so a String with the same text is equal; a null
            // argument throws NullPointerException.
            return (getName().equals(o.toString()));
        }
    }

    public int compareMimeTypes(MimeType other) {

        // Application/XML is different from Text/XML, even though
        // they might be considered the same.

        return (getName().compareTo(other.getName()));
    }

    @Override
    public String getName() {
        return this.mimeType;
    }

    @Override
    public MimeType getParent() {

        // The parent is the text before the first slash: "text/plain" gives "text"; a type without
        // a slash has no parent.
        int i = this.mimeType.indexOf('/');

        if (i == -1) {
            return null;
        }

        return new SimpleMimeType(this.mimeType.substring(0, i));
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Object o) {
        // Casts, so comparing with anything that is not a MimeType throws ClassCastException.
        return compareMimeTypes((MimeType) o);
    }
}
