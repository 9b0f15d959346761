/*
 * Carries no state and extends Throwable directly, so catching Exception does not catch it.
 */
package arc.persistentQ;

public class ExPQEntryFactoryExists extends Throwable {
}
