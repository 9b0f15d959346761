/*
 * Two scopes, LOCAL and SERVER; XsltMetadataTransform starts at LOCAL.
 */
package archive;

public enum Locality
{
    LOCAL,
    SERVER
}
