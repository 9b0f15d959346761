/*
 * Wraps one licence id. parse reads the "id" child and leaves the id null when that child is
 * absent.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

public class Licence 
{
	private String licenceId;
	
	public Licence(String licenceId)
	{
		this.licenceId = licenceId;
	}

	public static Licence parse(XmlElement extractElemt) throws ExSyntaxError, ExInvalid
	{
		String licenceId = extractElemt.selectValue("id");
		Licence licence = new Licence(licenceId);
		return licence;
	}
	
	public String getLicenceId()
	{
		return licenceId;
	}
	
}
