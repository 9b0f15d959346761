/*
 * Marks a FutureResult of type T as a result handler, adding no members.
 */
package arc.mf.client.util;

import arc.mf.client.future.FutureResult;

public interface ResultHandler<T> extends FutureResult<T> {
}
