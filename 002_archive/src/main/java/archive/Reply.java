/*
 * Holds a reply's packet reader, result element and attachment descriptors.
 */
package archive;

import java.util.Collection;

public class Reply {
	public PacketReader packet;
	public XmlElement result;
	public Collection attachments;
	
	protected Reply() {
	}
}
