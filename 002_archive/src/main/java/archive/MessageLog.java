/*
 * Collects warnings, errors and fatal messages in the order they are added. It keeps a count for
 * each level and can render them all as a single line of text.
 */
package archive;

import java.util.Vector;

public class MessageLog {
    private int warningCount = 0,
                errorCount = 0,
                fatalCount = 0;
    /**
     * Stays null until the first message is added. That is why clear returns early on a log that
     * has never held anything.
     */
    private Vector messages = null;

    public MessageLog () {}

    public void clear () {
        if (this.messages == null)
            return;
        this.messages.clear();
        this.warningCount = 0;
        this.errorCount = 0;
        this.fatalCount = 0;
    }

    // Message levels: 1 = warning, 2 = error, 3 = fatal.

    public void addWarning (String location, String text) {
        this.add(new LogMessage(1, location, text));
        this.warningCount++;
    }

    public void addError (String location, String text) {
        this.add(new LogMessage(2, location, text));
        this.errorCount++;
    }

    public void addFatal (String location, String text) {
        this.add(new LogMessage(3, location, text));
        this.fatalCount++;
    }

    public int getWarningCount () { return this.warningCount; }
    public int getErrorCount () { return this.errorCount; }
    public int getFatalCount () { return this.fatalCount; }

    /**
     * Returns null when all three counts are zero. Otherwise each message becomes "[n, LEVEL]: at
     * location: text " with n counted from 1. For example, one warning at "cfg" reading "bad"
     * gives "[1, WARNING]: at cfg: bad ".
     */
    public String format () {
        int warningCount = this.getWarningCount(),
            errorCount = this.getErrorCount(),
            fatalCount = this.getFatalCount();

        if (warningCount == 0 && errorCount == 0 && fatalCount == 0)
            return null;

        PooledStringBuilder sb = StringBufferPool.acquire();
        try {
            for (int index = 0; index < messages.size(); index++) {
                LogMessage msg = (LogMessage)(messages.get(index));

                sb.append("[");
                sb.append(String.valueOf(index+1));
                sb.append(", ");
                switch (msg.getLevel()) {
                case 1:
                    sb.append("WARNING");
                    break;
                case 2:
                    sb.append("ERROR");
                    break;
                case 3:
                    sb.append("FATAL");
                    break;
                }
                sb.append("]: ");
                // A null location leaves out the whole "at ...: " part, not just the name.
                if (msg.getLocation() != null) {
                    sb.append("at ");
                    sb.append(msg.getLocation());
                    sb.append(": ");
                }
                sb.append(msg.getText());
                // Every entry ends in a space, including the last, so messages run together on a
                // single line.
                sb.append(" ");
            }
            return sb.toString();
        }
        finally {
            // The pooled builder is handed back even if formatting throws. The result is copied
            // out by toString before this runs.
            StringBufferPool.release(sb);
        }
    }

    private void add (LogMessage what) {
        if (this.messages == null)
            this.messages = new Vector();
        this.messages.add(what);
    }
}
