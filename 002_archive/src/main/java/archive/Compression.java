/*
 * Names the compression modes none, gzip and deflate.
 */
package archive;

public enum Compression {

    NONE,
    GZIP,
    DEFLATE
}


// EOF.
