package archive;

/**
 * Global registry for dictionaries, resolved through a
 * registered DictionaryResolver.
 *
 */

public class DictionaryRegistry {

    //
    // public static void register(DictionaryResolver r)
    //
    // Registers the resolver through which dictionaries are looked up.
    //

    public static synchronized void register(DictionaryResolver r) {
        resolver = r;
    }

    //
    // public static Dictionary getDefaultDictionary()
    //
    // Returns the default dictionary from the registered resolver.
    //

    public static synchronized Dictionary getDefaultDictionary() {
        // Any failure, including the missing resolver, is rethrown as is, without wrapping, so
        // callers need no throws clause.
        try {
            if (resolver == null) throw new Exception("Dictionary resolver has not been registered.");
            return resolver.resolveDefault();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //
    // public static Dictionary getDictionary(String language)
    //
    // Returns the dictionary to use for the given language.
    // If language is null then the default dictionary is used.
    //

    public static Dictionary getDictionary(String language) {
        try {
            // The resolver check comes first, so even a null language fails when no resolver is
            // set.
            if (resolver == null) throw new Exception("Dictionary resolver has not been registered.");
            if (language == null) return getDefaultDictionary();
            return resolver.resolve(language);
        } catch ( Throwable t ) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static DictionaryResolver resolver = null;

}
