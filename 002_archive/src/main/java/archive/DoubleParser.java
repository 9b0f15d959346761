/*
 * Adapter that lets Range parsing convert each bound's text through the owning double type's
 * parseDouble.
 */
package archive;

class DoubleParser implements StringParser {

    final DoubleType2 owner;

    DoubleParser(DoubleType2 owner) {
        this.owner = owner;
    }

    public Double parse(String val) {
        return owner.parseDouble(val);

    }

}
