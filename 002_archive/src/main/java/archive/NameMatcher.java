/*
 * Filter predicate used by TranscodeSet.findBySource. It accepts a spec whose source equals
 * sourceName, ignoring case.
 */
package archive;

class NameMatcher extends ObjectMatcher {

    final TranscodeSet owner;
    final String sourceName;

    NameMatcher(TranscodeSet owner, String sourceName) {
        this.owner = owner;
        this.sourceName = sourceName;
    }

    /**
     * Calls equalsIgnoreCase on the spec's source, so that source must not be null.
     */
    public boolean matches(TranscodeSpec def) {
        return def.getSource().equalsIgnoreCase(sourceName);
    }

    @Override
    public boolean matches(Object o) {
        return matches((TranscodeSpec) o);
    }
}
