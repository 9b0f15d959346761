/*
 * Transformer2 that turns a string into a Long.
 */
package archive;

class LongConverter implements Transformer2 {

final AssetDownloadTask owner;
     LongConverter(AssetDownloadTask owner) {
            this.owner = owner;
        }

    /**
     * Long.valueOf throws NumberFormatException for null, empty or non-numeric text.
     */
    public Long parse(String aString) {
        return Long.valueOf(aString);
    }

        @Override
    public Object apply(Object aObject) {
        return parse((String) aObject);
    }

}
