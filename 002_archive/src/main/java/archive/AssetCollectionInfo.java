/*
 * Holds the settings of an asset collection read from XML: parent identifiers, model, namespace, a
 * meta subtree, a collection type, usage and a note. The static parse reads each value by child
 * name and turns the collection-type text into an enum through CollectionType.fromLabel. It then
 * passes all eight values to the constructor, and the getters return them as stored.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

public class AssetCollectionInfo 
{
	private String parentId;
	private String parentCid;
	private String model;
	private String namespace;
	private XmlElement meta;
	private CollectionType collectionType;
	private String usage;
	private String note;
	
	public AssetCollectionInfo(String parentId,
			String parentCid,
			String model, String namespace,
			XmlElement meta, CollectionType collectionType,
			String usage, String note)
	{
		this.parentId = parentId;
		this.parentCid = parentCid;
		this.model = model;
		this.namespace = namespace;
		this.meta = meta;
		this.collectionType = collectionType;
		this.usage = usage;
		this.note = note;
	}
	
	public String getParentId()
	{
		return parentId;
	}
	
	public String getParentCid()
	{
		return parentCid;
	}
	
	public String getModel()
	{
		return model;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public XmlElement getMeta()
	{
		return meta;
	}
	
	public CollectionType getCollectionType()
	{
		return collectionType;
	}

	public String getUsage()
	{
		return usage;
	}
	
	public String getNote()
	{
		return note;
	}

	/**
	 * Returns null for a null element. Any absent child leaves its field null, and an unknown
	 * collection-type label also leaves the type null, because fromLabel returns null for it.
	 */
	public static AssetCollectionInfo parse(XmlElement xe) throws ExSyntaxError, ExInvalid
	{
		if (xe == null)
		{
			return null;
		}
		
		String parentId = xe.selectValue("parent-id");
		String parentCid = xe.selectValue("parent-cid");
		String model = xe.selectValue("model");
		String namespace = xe.selectValue("namespace");
		XmlElement meta = xe.findNode("meta");
		String ctStr = xe.selectValue("collection-type");
		String usageStr = xe.selectValue("usage");
		String noteStr = xe.selectValue("note");
		
		CollectionType ct = null;
		if (ctStr != null)
		{
			ct = CollectionType.fromLabel(ctStr);
		}
		
		AssetCollectionInfo import_ = new AssetCollectionInfo(parentId, parentCid, model, namespace, meta, ct, usageStr, noteStr);
		return import_;
	}

}
