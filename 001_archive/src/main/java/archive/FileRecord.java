/*
 * Holds one file's path, namespace, three optional metadata elements, a flag and a profile, and
 * serializes them as a file element. The constructor's conditions argument is stored as metaThree.
 */
package archive;

import java.io.IOException;

public class FileRecord {

	private String path;
	private String namespace;
	
	private XmlElement metaOne;
	private XmlElement metaTwo;
	
	private boolean flag;
	
	private XmlElement metaThree;
	private String profile;
	

	public FileRecord(String path, 
					  String namespace,
					  XmlElement metaOne,
					  XmlElement metaTwo,
					  boolean flag,
					  XmlElement conditions,
					  String profile) {
		this.path = path;
		this.namespace = namespace;
		
		this.metaOne = metaOne;
		this.metaTwo = metaTwo;
		
		this.flag = flag;
		
		this.metaThree = conditions;
		this.profile = profile;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getNamespace() {
		return namespace;
	}
	
	public XmlElement getMetaOne() {
		return metaOne;
	}
	
	public XmlElement getMetaTwo() {
		return metaTwo;
	}
	
	public boolean isFlag() {
		return flag;
	}

	public XmlElement getMetaThree() {
		return metaThree;
	}
	
	public String getProfile() {
		return profile;
	}
	
	/**
	 * Path, namespace and profile are always written. Each metadata element is written only when
	 * non-null, in the order one, two, three, and the flag is not written at all.
	 */
	public void writeTo(XmlWriter w) throws IOException {
		w.push("file");
		
		w.add("path", path);
		w.add("namespace", namespace);

		if (metaOne!=null) {
			w.add(metaOne);
		}
		
		if (metaTwo!=null) {
			w.add(metaTwo);
		}
		
		if (metaThree!=null) {
			w.add(metaThree);
		}
		
		w.add("profile", profile);
		w.pop();
	}
}
