/*
 * Downloads a server-built shapefile of the assets that match a where clause and writes it to a
 * local file. doWork counts the matching assets and, for a parent collection, reads their latest
 * stime. It then fetches the file as an attachment, copies it to disk while counting bytes, and
 * records the export through AssetDownloadTask.exportRecord. Progress is estimated from the asset
 * count. Completion runs Finishable callbacks, and failure or abort runs Releasable callbacks.
 */
package archive;

import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public class ShapefileDownloadTask extends Task implements TaskListener2
{
	/**
	 * Set by the count query, or 0 when the reply has no value; it drives the size estimate.
	 */
	private long assetCount;
	private long downloadedBytes;
	/**
	 * Once true, writeDetailsXml reports 100% regardless of the estimate.
	 */
	private boolean finished;
	private File targetFile;
	private String whereClause;
	private String geometry;
	private XmlElement parameters;
	/**
	 * Null lists mean there are no callbacks to run.
	 */
	private List cleanupCallbacks;
	private List releaseCallbacks;
	private ExportFilesSpec exportSpec;
	private AssetCollectionInfo collectionInfo;
	
	public ShapefileDownloadTask(String action, File target, String sQuery, String geometry,
								 XmlElement params, ExportFilesSpec exportSpec, AssetCollectionInfo collectionInfo)
	{
		super(null, "asset.shapefile.download", action);
		this.whereClause = sQuery;
		this.targetFile = target;
		this.geometry = geometry;
		this.parameters = params;
		this.cleanupCallbacks = null;
		this.releaseCallbacks = null;
		this.finished = false;
		this.exportSpec = exportSpec;
		this.collectionInfo = collectionInfo;
		this.assetCount = 0L;
	}
	
	@Override
	public synchronized void writeDetailsXml(XmlWriter w, boolean brief)
	{
		w.startElement("to");
		FileInfoWriter.write(w, this.targetFile);
		w.endElement();
		// Reports 0 when the estimate is zero; otherwise downloaded bytes over the estimate, times
		// 100.
		double percent = finished ? 100.0 : (this.estimatedSize() == 0 ? 0.0 : ((double) this.downloadedBytes / this.estimatedSize()) * 100.0);
		
		w.startElement("progress");
		w.writeDoubleElement("percent", percent);
		w.startElement("total");
		w.writeLongElement("count", this.assetCount);
		w.writeLongElement("size", this.estimatedSize());
		w.endElement();
		w.writeLongElement("downloaded", this.downloadedBytes);
		w.endElement();
	}
	
	/**
	 * Assumes 25 bytes per asset, then adds 10% once the download reaches that figure. For
	 * example, 40 assets give 1000; at 600 bytes downloaded the percent is 60, and at 1000 bytes
	 * the estimate becomes 1100, or about 90.9%.
	 */
	private long estimatedSize()
	{
		long estimated = this.assetCount * 25L;
		if (this.downloadedBytes < estimated)
		{
			return estimated;
		}
		else
		{
			return (long)(estimated + estimated * 0.1);
		}
	}
	
	/**
	 * Synchronized with writeDetailsXml, so each report reads a whole running total.
	 */
	synchronized final void addDownloaded(long size)
	{
		this.downloadedBytes += size;
	}
	
	@Override
	public void onProgress(long delta)
	{
	}
	
	@Override
	public void onFinish()
	{
	}
	
	private void countAssets(ServerConnection cxn) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError, ExInvalid
	{
		this.queryAssetCount(cxn);
	}
	
	/**
	 * fq starts null, so the filter is just the where clause, or null when there is none. The
	 * count is read as a double and truncated to a long.
	 */
	private void queryAssetCount(ServerConnection cxn) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError, ExInvalid
	{
		String fq = null;
		XmlStringWriter query = new XmlStringWriter();
		query.add("action", "count");
		if (this.whereClause != null)
		{
			if (fq == null)
			{
				fq = this.whereClause;
			}
			else
			{
				fq = fq + " and " + this.whereClause;
			}
		}
		
		query.add("where", fq);
		XmlElement rep = cxn.execute("asset.query", query.getResult());
		this.assetCount = rep.selectValue("value") != null ? (long)rep.selectDouble("value") : 0L;
	}
	
	/**
	 * Only a collection with a parent id gets the maximum stime over the where clause; otherwise,
	 * or when the reply has no value, the result is -1.
	 */
	private long queryLatestTime(ServerConnection cxn) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError, ExInvalid
	{
		if (this.collectionInfo != null && this.collectionInfo.getParentId() != null)
		{
			XmlStringWriter query = new XmlStringWriter();
			query.add("where", this.whereClause);
			query.add("action", "max");
			query.add("xpath", "stime");
			XmlElement rep = cxn.execute("asset.query", query.getResult());
			return rep.selectValue("value") != null ? (long)rep.selectDouble("value") : -1L;
		}
		else
		{
			return -1L;
		}
	}
	
	@Override
	protected void doWork() throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, RoutingTable.ExNoRoute, ExNoRootNode, ExSyntaxError, ExInvalid, IOException
	{
		ServerConnection cxn = RoutingTable.connect(this.getName());
		
		try
		{
			// The asset count is fetched first so that progress has an estimate while the
			// shapefile is built.
			super.setState(TaskState2.RUNNING);
			this.countAssets(cxn);
			long maxStime = -1L;
			// Without a where clause only the count runs; no file is written and no export is
			// recorded.
			if (this.whereClause != null)
			{
				String taskDescription = this.whereClause;
				maxStime = this.queryLatestTime(cxn);
				SingleStreamSink sss = new SingleStreamSink();
				XmlStringWriter query = new XmlStringWriter();
				query.add("where", this.whereClause);
				query.add("geometry", this.geometry);
				// Each child of the parameters element is appended to the request unchanged.
				if (this.parameters != null && this.parameters.getChildren() != null)
				{
					Iterator<?> it = this.parameters.getChildren().iterator();
					while (it.hasNext())
					{
						XmlElement param = (XmlElement) it.next();
						query.add(param);
					}
				}
				
				cxn.executeWithAttachment("geo.shapefile.create.assets", query.getResult(), (ContentItem)null, (TransferSink)sss);
				// With RENAME, an existing target is kept and the copy goes to the name from
				// FileNamer.nextAvailable. Passing true routes bytes through the progress
				// listener.
				this.writeFile(this.targetFile, sss, ExistingFileAction.RENAME, true);
				this.finished = true;
				// maxStime stays -1 when there is no parent collection.
				AssetDownloadTask.exportRecord(cxn, this.collectionInfo, this.whereClause, maxStime);
			}
		}
		finally
		{
			// The connection is closed whether or not any step fails.
			cxn.close();
		}
		
	}
	
	/**
	 * Runs each Finishable once; the list is cleared even if one throws, so later callbacks are
	 * skipped in that case.
	 */
	@Override
	protected void onCompleted()
	{
		if (this.cleanupCallbacks != null)
		{
			try
			{
				Iterator<?> it = this.cleanupCallbacks.iterator();
				
				while (it.hasNext())
				{
					Finishable cb = (Finishable) it.next();
					cb.finish();
				}
				
			}
			finally
			{
				this.cleanupCallbacks.clear();
			}
			
		}
	}
	
	/**
	 * Runs each Releasable once and clears the list afterwards, just as onCompleted does.
	 */
	@Override
	protected void onFailed()
	{
		if (this.releaseCallbacks != null)
		{
			try
			{
				Iterator<?> it = this.releaseCallbacks.iterator();
				
				while (it.hasNext())
				{
					Releasable cb = (Releasable) it.next();
					cb.release();
				}
				
			}
			finally
			{
				this.releaseCallbacks.clear();
			}
			
		}
	}
	
	@Override
	protected void onAborted()
	{
		this.onFailed();
	}
	
	private ProgressInputStream wrapWithProgress(DescribedInputStream in)
	{
		return new ProgressInputStream(new ShapefileDownloadListener(this), in, true);
	}
	
	/**
	 * SneakyThrows lets checked exceptions escape undeclared. A null stream writes nothing, and
	 * the result is true on every path that returns.
	 */
	@SneakyThrows
	private boolean writeFile(File toDownload, SingleStreamSink streamSink, ExistingFileAction onExistingFile, boolean isTransferringLocally)
	{
		boolean started = true;
		DescribedInputStream sis = streamSink.getStream();
		if (sis != null)
		{
			try
			{
				File parentDir = toDownload.getParentFile();
				if (parentDir != null && !parentDir.exists())
				{
					// A missing parent directory is created first; if mkdirs fails, the copy is
					// never attempted.
					if (parentDir.mkdirs() == false)
					{
						throw new Exception("Failed to make directory for export: " + parentDir);
					}
				}
				
				if (toDownload.exists())
				{
					// OVERWRITE deletes the old file before copying, and RENAME picks a different
					// name.
					if (onExistingFile.equals(ExistingFileAction.OVERWRITE))
					{
						FileDeleter.deleteFile(toDownload);
					}
					else if (onExistingFile.equals(ExistingFileAction.RENAME))
					{
						toDownload = FileNamer.nextAvailable(toDownload);
					}
				}
				
				if (isTransferringLocally)
				{
					StreamUtils.copyToFile(this.wrapWithProgress(sis), toDownload);
				}
				else
				{
					StreamUtils.copyToFile(sis, toDownload);
				}
				
				this.finished = true;
			}
			finally
			{
				if (sis != null)
				{
					sis.close();
				}
				
			}
		}
		
		return started;
	}
}
