/*
 * Extends FileVisitor with a way to pick the OutputSink where a matched file is written. resolve
 * does the work from a FileMatcher, an identity string and an ArchiveItem, and call adapts the
 * compiler's FileInfo form to it.
 */
package archive;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;

/**
 * Represents a mechanism for obtaining the OutputSink in which a match should
 * be resolved
 */
public interface MatchResolver extends FileVisitor {

    public OutputSink resolve(FileMatcher list, String assetIdentity,
            ArchiveItem entry) throws TransientFailure,
            ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid,
            IOException;

    /**
     * The compiler hands each match over as a FileInfo; it is resolved as the entry it describes.
     */
    public default OutputSink call(FileMatcher matcher, String path, FileInfo info)
            throws TransientFailure, ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid,
            IOException {
        // Only name, path, type, size and modification time are copied, and the path argument
        // becomes the asset identity; offset stays -1 and content and options stay null.
        ArchiveItem entry = new ArchiveItem();
        entry.setName(info.getName());
        entry.setPath(info.getPath());
        entry.setType(info.getMimeType());
        entry.setSize(info.getSize());
        entry.setModified(info.getModified());
        try {
            return resolve(matcher, path, entry);
        } catch (XmlDocMaker.ExNoRootNode e) {
            throw new IOException(e);
        }
    }
}
