package arc.mf.dti.agent.modules.asset;

/**
 * Extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
public class Asset$ExNoContent extends Throwable {

	public Asset$ExNoContent(long assetId, int index) {
	
		super("Asset " + assetId + " [" + index + "] has not content");
	}
}
