package archive;

import java.util.Vector;

/**
 * A class that can be used log messages.  Each message has a level and some text.
 */
public class MessageLog {
	/**
	 * The counts are kept apart from the list and bumped after each message is added.
	 */
	private int warningCount;
	private int errorCount;
	private int fatalCount;
	
	/**
	 * A vector of LogMessage objects. 
	 */
	private Vector messages;
	
	//create a new message log with no data in it
	public MessageLog() {
		this.warningCount = 0;
		this.errorCount = 0;
		this.fatalCount = 0;
		// The list is created on the first message, so clear does nothing before any messages
		// exist.
		this.messages = null;
	}
	
	/**
	 * Clear out all of the contents of the message log
	 */
	public void clear() {
		if (this.messages != null) {
			// Counters are reset only when the list exists; before that they are already zero.
			this.messages.clear();
			this.warningCount = 0;
			this.errorCount = 0;
			this.fatalCount = 0;
		}
	}
	
	/**
	 * Add a message to this log with a location reference.
	 * @param location the location that the messages should be referencing
	 * @param text the text of the message
	 */
	public void addWarning(String location, String text) {
		addMessage(new LogMessage(LogMessage.T_WARNING, location, text));
		this.warningCount++;
	}
	
	/**
	 * Add a message to this log with a location reference.
	 * @param location the location that the messages should be referencing
	 * @param text the text of the message
	 */
	public void addError(String location, String text) {
		addMessage(new LogMessage(LogMessage.T_ERROR, location, text));
		this.errorCount++;
	}

	/**
	 * Add a message to this log with a location reference.
	 * @param location the location that the messages should be referencing
	 * @param text the text of the message
	 */
	public void addFatal(String location, String text) {
		addMessage(new LogMessage(LogMessage.T_FATAL, location, text));
		this.fatalCount++;
	}

	/**
	 * @return the number of warnings in this log
	 */
	public int getWarningCount() {
		return this.warningCount;
	}

	/**
	 * @return the number of errors in this log
	 */
	public int getErrorCount() {
		return this.errorCount;
	}

	/**
	 * @return the number of fatals in this log
	 */
	public int getFatalCount() {
		return this.fatalCount;
	}
	
	/**
	 * @return a string representation of the messages in this message log.  If there
	 * are no messages in this log, then null is returned.
	 */
	public String formatMessages() { 
		int wc = getWarningCount();
		int ec = getErrorCount();
		int fc = getFatalCount();

		// No messages gives null rather than an empty string.
		if ((wc == 0) && (ec == 0) && (fc == 0)) {
			return null;
		}
		
		// The pooled builder is released in finally, so it goes back to the pool even if
		// formatting throws.
		PooledStringBuilder psb = BufferPool2.obtain();
		try {
			for (int i = 0; i < this.messages.size(); i++) {
				LogMessage message = (LogMessage)this.messages.get(i);
				
				psb.appendString("[");
				// Messages are numbered from 1, so the first reads "[1, WARNING]: ".
				psb.appendString(String.valueOf(i + 1));
				psb.appendString(", ");
				switch (message.getLevel()) {
					case LogMessage.T_WARNING:
						psb.appendString("WARNING");
						break;

					case LogMessage.T_ERROR:
						psb.appendString("ERROR");
						break;

					case LogMessage.T_FATAL:
						psb.appendString("FATAL");
						break;

					// An unknown level leaves the label empty, giving "[n, ]: ".
					default:
						break;
				}
			
				psb.appendString("]: ");
			
				if (message.getLocation() != null) {
					psb.appendString("at ");
					psb.appendString(message.getLocation());
					psb.appendString(": ");
				}
			
				psb.appendString(message.getText());
				psb.appendString(" ");
			}
		
			return psb.toString();
		}
		finally {
			BufferPool2.release(psb);
		}
	}
	
	private void addMessage(LogMessage message) {
		if (this.messages == null) {
			this.messages = new Vector();
		}
		
		this.messages.add(message);
	}
}
