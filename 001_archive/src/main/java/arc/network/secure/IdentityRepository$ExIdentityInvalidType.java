package arc.network.secure;

/**
 * Unchecked, so it can be thrown without being declared.
 */
public class IdentityRepository$ExIdentityInvalidType extends RuntimeException {
}
