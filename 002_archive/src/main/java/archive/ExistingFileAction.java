/*
 * Lists what to do when a target file already exists, each choice carrying a display label.
 */
package archive;

public enum ExistingFileAction {
    OVERWRITE("Overwrite"),
    RENAME("Rename"),
    SKIP("Skip");
    
    String label;
    
    /**
     * Returns a copy so callers cannot alter the array another caller gets.
     */
    public static ExistingFileAction [] getAll() {
        ExistingFileAction [] rv = ExistingFileAction.values();
        return(rv.clone());
    }

    private ExistingFileAction(String label) {
        this.label = label;
        
    }
    
    public String getLabel() {
        return(label);
    }
    
    /**
     * Matches labels ignoring case; an unknown or null label falls back to RENAME.
     */
    public static ExistingFileAction fromLabel(String label) {
        ExistingFileAction [] fs = ExistingFileAction.getAll();
        for (ExistingFileAction e : fs) {
            if (e.getLabel().equalsIgnoreCase(label)) {
                return(e);
            }
        }
        return(RENAME);
    }
    
}
