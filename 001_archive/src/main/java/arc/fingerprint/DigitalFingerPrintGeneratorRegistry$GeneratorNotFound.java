package arc.fingerprint;

import arc.exception.NotFoundException;

/**
 * This is raised when a lookup for a generator finds nothing.
 */
public class DigitalFingerPrintGeneratorRegistry$GeneratorNotFound extends NotFoundException {

}
