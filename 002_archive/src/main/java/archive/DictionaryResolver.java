package archive;

/**
 * Defines a mechanism for resolving a String name to a Dictionary
 */
public interface DictionaryResolver {
    /**
     * Lookup the Dictionary with the prescribed name
     * 
     * @param name
     *            The name of the Dictionary
     * 
     * @return The Dictionary
     * 
     * @exception Throwable
     *                Unable to resolve the name to a Dictionary
     */
    public Dictionary resolve(String name);

    /**
     * Get the default Dictionary
     * 
     * @see DictionaryRegistry#getDefaultDictionary
     * 
     * @return The default Dictionary
     * 
     * @exception Throwable
     *                A default dictionary has not been registered
     */
    public Dictionary resolveDefault();
}
