/*
 * A DTIFile built from a path only, with length -1.
 */
package arc.mf.client.dti.file;

public class DTINativeFile extends DTIFile {
	
	public DTINativeFile(String name) {
		super(name);
	}

}
