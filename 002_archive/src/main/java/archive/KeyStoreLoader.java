/*
 * Builds a key-store configuration from the config locator's key-store properties. When those
 * properties are absent, or the file or password entries are missing, it falls back to the certs
 * config file and a fixed built-in password.
 */
package archive;

import java.io.File;

public class KeyStoreLoader {

    // Password used when the configuration gives none.
    private static final PasswordProvider defaultPassword =
       new CharArrayPassword(
           new char[] {'p','l','a','c','e','h','o','l','d','e','r'}
       );
    private final ConfigLocator config;

    public KeyStoreLoader(ConfigLocator config) {
        this.config = config;
    }

    public KeyStoreConfig loadKeyStore() {
        XmlElement store =
            this.config.openProperties("key-store").getProperties();
        if (store == null) {
            return new KeyStoreSource(this.getDefaultDirectory(), defaultPassword);
        }
        // The type is null when its entry is missing and is passed on as is.
        String type = this.getAttribute(store, "type");
        File dir = this.getFile(store);
        PasswordProvider password = this.getPassword(store);
        return new KeyStoreSource(type, dir, password);
    }

    private PasswordProvider getPassword(XmlElement store) {
        String password = this.getAttribute(store, "password");
        if (password == null) {
            return defaultPassword;
        }
        return new CharArrayPassword(password.toCharArray());
    }

    private File getFile(XmlElement store) {
        String file = this.getAttribute(store, "file");
        if (file == null) {
            return this.getDefaultDirectory();
        }
        return new File(file);
    }

    private File getDefaultDirectory() {
        return this.config.getConfigFile("certs");
    }

    /**
     * Returns a child node's value, or null when the node is missing or any lookup error occurs;
     * such errors are logged.
     */
    private String getAttribute(XmlElement store, String name) {
        try {
            XmlElement e = store.findNode(name);
            if (e == null) {
                return null;
            }
    	    return e.getValue();
        } catch (Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
}
