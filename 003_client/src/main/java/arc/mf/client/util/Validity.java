package arc.mf.client.util;

/**
 * An interface for indicating if something is in a valid state or not. If it
 * is not valid it should be able to indicate why.
 * 
 */
public interface Validity {

    /**
     * Is the state of this object valid?
     */
    public boolean valid();

    /**
     * If the object is not valid, what is the reason for this?
     */
    public String reasonForIssue();
}
