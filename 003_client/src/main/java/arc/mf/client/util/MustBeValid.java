package arc.mf.client.util;

/**
 * An object that must be valid.
 */
public interface MustBeValid extends CanChange {
	
	/**
	 * Check validity (immediate evaluation).
	 * 
	 * @return Does the object have any issues (must-be-valid and can change)?
	 */
	Validity valid();
}
