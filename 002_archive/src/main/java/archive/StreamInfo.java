/*
 * Plain record of kind, offset, flag and id, where id -1 means no id.
 */
package archive;

public class StreamInfo {
	public int kind;
	public long offset;
	public boolean flagged;
	public long id;

	public boolean hasId() {
		if (id == -1) {
			return false;
		}

		return true;
	}

}
