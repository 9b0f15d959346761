package archive;

import java.util.Collection;

/**
 * Holds the reply to a service call.
 */
public class CallReply
{
	protected CallReply()
	{
	}

	/** the received reply packets */
	public IncomingMessage packet;
		
	/** xml reply result */
	public XmlElement result;
	
	/**
	 * Attachment descriptor elements from the reply; readOutputs uses them to size output packets
	 * that carry no length.
	 */
	public Collection attachments;
	
}
