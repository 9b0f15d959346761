/*
 * One logged message: its level, an optional location and its text. These are set only by the
 * constructor.
 */
package archive;

public class LogMessage {
    private int level;
    private String location;
    private String text;

    public LogMessage (int level, String location, String text) {
        this.level = level;
        this.location = location;
        this.text = text;
    }

    public int getLevel () { return this.level; }
    public String getLocation () { return this.location; }
    public String getText () { return this.text; }
}
