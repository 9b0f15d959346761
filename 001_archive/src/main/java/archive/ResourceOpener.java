package archive;

import java.io.InputStream;

/**
 * Opens schema streams by name and namespace; callers rely on getting an empty stream, not null,
 * for a schema that is missing.
 */
public interface ResourceOpener {
	
	/**
	 * @param schemaName
	 * @param namespace
	 * @return an input stream to the requested schema.  If the schema is not found, then a
	 * valid empty stream should be returned.  If a non-valid stream is returned here, a
	 * schema may be considered as valid when it is really not valid.
	 */
	public InputStream openResource(String schemaName, String namespace);
}
