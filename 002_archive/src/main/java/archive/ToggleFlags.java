/*
 * Holds two mutable flags, enabled and strict, which are both false until set.
 */
package archive;

public class ToggleFlags
{
	private boolean enabled;
	private boolean strict;
	
	public boolean getEnabled()
	{
		return this.enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	public boolean getStrict()
	{
		return this.strict;
	}
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}
}
