/*
 * Key store type, file and password provider read by KeyStoreSourceFactory; a null type selects
 * the platform default.
 */
package archive;

import java.io.File;

public interface KeyStoreConfig
{
    String getType();
    File getFile();
    PasswordProvider getPasswordProvider();
}
