/*
 * Maps each input to a file attachment for upload; if building one throws, the error is logged and
 * null is returned in its place.
 */
package archive;

import java.io.File;

class FileInputMapper implements Transformer2 {

	FileInputMapper(RemoteServiceExecuteCommand remoteServiceExecuteCommand) {
	}

	@Override
	public Object apply(Object o) {
		return toItem((String) o);
	}

	public ContentItem toItem(String path) {
		try {
			File f = new File(path);
			return new FileAttachment(f);
		} catch (Throwable e) {
			ErrorLogger.log(e);
		}
		return null;
	}

}
