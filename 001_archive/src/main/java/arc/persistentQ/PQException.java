/*
 * Checked exception with no state beyond what Exception provides.
 */
package arc.persistentQ;

public class PQException extends Exception {


}
