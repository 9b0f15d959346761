package archive;

/**
 * Resolves dictionary names to dictionaries through a dictionary resolver.
 */
public class DictionaryRegistry {
    /**
     * Register the resolver through which dictionaries are looked up.
     */
    public static synchronized void register(DictionaryResolver r) {
        resolver = r;
    }

    /**
     * Get the default dictionary from the dictionary resolver.
     * 
     * @exception Throwable
     *                The resolver is not available, an exception was reported
     *                by the resolver, or no default Dictionary is available as
     *                determined by the resolver
     */
    public static synchronized Dictionary getDefaultDictionary() {

        // The check is unchecked at the call site, since rethrow hides the checked exception type
        // from the compiler.
        if (resolver == null) {
            throw rethrow(new Exception(
                    "Dictionary resolver has not been registered."));
        }

        return resolver.resolveDefault();
    }

    /**
     * Resolve the name to a Dictionary with a resolver that was previously
     * registered.
     * 
     * @param name
     *            The name of the Dictionary or null to get the default name,
     *            which itself is implementation dependent
     * 
     * @exception Throwable
     *                The resolver is not available, an exception was reported
     *                by the resolver, or no dictionary could be found with the
     *                provided name as determined by the resolver
     */
    public static Dictionary getDictionary(String name) {

        // Checked before the null-name branch so an unregistered resolver fails the same way for
        // every name.
        if (resolver == null) {
            throw rethrow(new Exception(
                    "Dictionary resolver has not been registered."));
        }

        if (name == null) {
            return getDefaultDictionary();
        }

        return resolver.resolve(name);
    }

    /**
     * Throws the given throwable without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is unchecked, so a checked exception escapes without a throws clause.
        // The RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

    /**
     * The resolver used to look up dictionaries
     */
    private static DictionaryResolver resolver = null;

}
