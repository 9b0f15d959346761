/*
 * Callback that receives each matched file: call gets the matcher, the file's path and its
 * FileInfo, and returns an OutputSink. It may throw server, XPath and IO failures.
 */
package archive;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;

public interface FileVisitor {
	public OutputSink call(FileMatcher matcher, String path, FileInfo info)
			throws TransientFailure, ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, ExInvalid,
			IOException;

	/**
	 * Same as call, under the name the compiler uses.
	 */
	public default OutputSink visit(FileMatcher matcher, String path, FileInfo info)
			throws TransientFailure, ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, ExInvalid,
			IOException {
		// visit only delegates, so an implementation supplies call alone.
		return call(matcher, path, info);
	}
}
