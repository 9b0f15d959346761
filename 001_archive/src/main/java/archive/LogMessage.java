package archive;

/**
 * One log entry: a level, an optional location and the text.
 */
public class LogMessage {
	/** A warning has been recorded */
	public static final int T_WARNING = 1;
	
	/** A non aborting error has been recorded */
	public static final int T_ERROR = 2;
	
	/** A error has been recorded that can be no longer be ignored */
	public static final int T_FATAL = 3;

	private int level;
	private String location;
	private String text;
	
	public LogMessage(int level, String location, String text) {
		this.level = level;
		this.location = location;
		this.text = text;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public String getLocation() {
		return this.location;
	}
	
	public String getText() {
		return this.text;
	}
}
