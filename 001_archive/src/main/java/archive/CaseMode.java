package archive;

// powers descriptions of the string types
class CaseMode {
    private String label;

    /**
     * Instances have no equals override, so they compare by identity.
     */
    public CaseMode(String label) {
        this.label = label;
    }
}
