/*
 * An Action that can return another Action for a given message.
 */
package arc.mf.client.util;

public interface CanBeDisabledAction extends Action {

	public Action disabledAction(String message);

}
