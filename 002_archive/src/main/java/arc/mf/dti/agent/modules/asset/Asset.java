package arc.mf.dti.agent.modules.asset;

/**
 * Holds the errors raised about server assets.
 */
public class Asset {

	/**
	 * Extends Throwable directly, so catch (Exception) blocks do not catch it.
	 */
	public static class ExNoContent extends Throwable {

		public ExNoContent(long assetId, int index) {
		
			super("Asset " + assetId + " [" + index + "] has not content");
		}
	}
}
