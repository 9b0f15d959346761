/*
 * Describes what an export includes: whether files are exported, true by default, and an optional
 * list of Licence objects built by parse from XML.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExportFilesSpec
{
	
	private boolean exportFiles;
	private List licences;
	
	public ExportFilesSpec()
	{
		this.exportFiles = true;
	}
	
	public boolean getExportFiles()
	{
		return this.exportFiles;
	}
	
	public void setExportFiles(boolean exportFiles)
	{
		this.exportFiles = exportFiles;
	}
	
	/**
	 * True once any licence has been added, since the list is created lazily on the first add.
	 */
	public boolean hasLicences()
	{
		if (this.getLicences() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public List getLicences()
	{
		return this.licences;
	}
	
	public void addLicence(Licence l)
	{
		if (l == null)
		{
			return;
		}
		else
		{
			if (this.licences == null)
				this.licences = new ArrayList();

			this.licences.add(l);
		}
		
	}
	
	/**
	 * Returns null for a null element and also when there are no licence children, so an
	 * export-files value alone yields no spec. Any export-files text other than "true", ignoring
	 * case, parses to false.
	 */
	public static ExportFilesSpec parse(XmlElement xe) throws ExSyntaxError, ExInvalid
	{
		if (xe == null)
		{
			return null;
		}
		
		ExportFilesSpec spec = null;

		String exportFiles = xe.selectValue("export-files");
		List licenceList = xe.selectList("licence");
		Iterator<?> it = licenceList.iterator();
		
		while (it.hasNext())
		{
			if (spec == null)
			{
				spec = new ExportFilesSpec();
			}
			
			XmlElement licenceElemt = (XmlElement) it.next();
			Licence l = Licence.parse(licenceElemt);
			spec.addLicence(l);
		}
		
		if (spec != null && exportFiles != null)
		{
			spec.setExportFiles(Boolean.parseBoolean(exportFiles));	
		}
		
		return spec;
	}
}
