/*
 * Callback interface that opens an InputStream for a given uri and systemId.
 */
package archive;

import java.io.InputStream;

public interface StreamResolver {



  //////////////////////////////////////////////////////////////////////////////
  //
  //  INTERFACE OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public abstract InputStream openStream (String uri, String systemId);



} // StreamResolver
