/*
 * Specializes NotFoundException without adding fields or behavior.
 */
package arc.persistentQ;

import arc.exception.NotFoundException;

public class ExPQEntryFactoryNotFound extends NotFoundException {
}
