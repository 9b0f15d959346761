package archive;

/**
 * Start-up hook of the supervisor and the agent, called once System.out has been redirected to the
 * log file. Every message of both parts goes to System.out (LogFormatter builds the lines), so no
 * logger is left to set up; no file of either part says what else this did.
 */
public class LogInit {

    public static void init() {
    }

}
