/*
 * Progress listener given to a ProgressInputStream, where only advance has an effect: it adds each
 * byte delta to the owning task's downloaded total. It never reports cancellation and ignores
 * every other event.
 */
package archive;

class ShapefileDownloadListener implements ProgressListener
{
	final ShapefileDownloadTask task;
	
	ShapefileDownloadListener(ShapefileDownloadTask task)
	{
		this.task = task;
	}
	
	@Override
	public boolean isCancelled()
	{
		return false;
	}
	
	@Override
	public void reportProgress(int toFinish, long total)
	{
	}
	
	@Override
	public void reportSkipped(int toSkip, long totalSkipped)
	{
	}
	
	@Override
	public void onStart(int itemSize)
	{
	}
	
	@Override
	public void onEnd(int itemSize)
	{
	}
	
	@Override
	public void advance(long advance)
	{
		this.task.addDownloaded(advance);
	}
}
