/*
 * Empty marker type; ShellVariable's public constructor accepts one and ignores it.
 */
package archive;

public class DummyTag
{
	public DummyTag() {}

}
