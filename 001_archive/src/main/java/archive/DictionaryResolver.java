/*
 * Looks up a Dictionary for a language, or the default one.
 */
package archive;

public interface DictionaryResolver {

    public Dictionary resolve(String language);


    public Dictionary resolveDefault();

}
