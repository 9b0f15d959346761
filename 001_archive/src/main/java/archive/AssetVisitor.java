package archive;

import arc.exception.TransientFailure;
import arc.file.matching.ConstructMetadata;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

/**
 * For each file, picks between a plain asset sink and a sink for the task's named filter service.
 */
class AssetVisitor implements FileVisitor{

	public AssetVisitor(
			FileSystemTaskRunner runner,
			ServerConnection session,
			CompileOptions options)
	{
		// Save
		this.runner = runner;
		// Every request from this visitor goes through the session returned by copySession, not
		// the one passed in.
		this.session = session.duplicate(true);
		this.options = options;
	}

	public OutputSink call(FileMatcher ctask,String path,FileInfo info)
	throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
		ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
		ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException 
	{
		// Decide
		NamedValues fo = ctask.getHandler();
		if(fo==null){	
			return createSink(ctask,path,info);
		}else{
			// With a named filter the checksum check is skipped, so the file is always sent to
			// that service.
			return new ServiceSink(this.runner,this.session,fo,path,this.options,info);
		}
	}

	private OutputSink createSink(FileMatcher ctask,String path,FileInfo info)
	throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
		ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
		ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException
	{
		// Check if exists
		ChecksumResult csum = queryChecksum(this.session,path,this.options);
		if(!this.needsUpload(path,info,csum)){
			// A null sink means the server copy already matches and the file must be skipped.
			return null;
		}
		
		//
		CompileOptions options = this.options;
		
		// Build update meta
		ConstructMetadata ctm = ctask.getMetadata();
		if(ctm!=null){
			if((ctm.getElements()!=null && ctm.getElements().size()>0) || ctm.getCurrentElement()!=null || ctm.getRootName()!=null){
				// Make a copy in case updating
				options = options.copy();
				List<XmlElement> items;

				if(ctm.getCurrentElement()!=null){
					options.setGeoshape(ctm.getCurrentElement());
				}
				if(ctm.getRootName()!=null){
					options.setName(ctm.getRootName());
				}
				
				// Merge modes: 1 combine, 2 always add, 3 replace all
				if(ctm.isRecursive()){
					if(ctm.getElements()==null || ctm.getElements().size()<=0){
						// Do nothing
					}else{	
						XmlElement oldMeta = options.getMeta();
						XmlElement newMeta = new XmlElement("meta");
						options.setMeta(newMeta,this.options.isReplaceAllMeta());
						// Merge into new meta
						for(XmlElement ee:(List<XmlElement>)ctm.getElements()){
							int mergemode = ee.getMergeMode();
							if(mergemode==2){
								// Skip, added at the end
								continue;
							}
							XmlElement existing = newMeta.findElement(ee.getName());							
							if(existing==null){
								// Simple merge
								newMeta.addChild(ee);
							}else{
								if(mergemode==1){
									// Combine
									existing.mergeFrom(ee);
								}else if(mergemode==3){
									// Remove all
									List<XmlElement> items2= newMeta.selectList(ee.getName());
									if(items2!=null){
										for(XmlElement es:items2){
											newMeta.removeChild(es);
										}
									}
									// Add
									newMeta.addChild(ee);
								}
							}
						}
						
						// Merge old meta (if it exists)
						if(oldMeta!=null && oldMeta.getChildren()!=null){
							// Old entries merge by their own mode, so a mode 3 entry here can
							// remove construct elements added above.
							for(XmlElement ee:(List<XmlElement>)oldMeta.getChildren()){
								// Find existing
								XmlElement match = newMeta.findElement(ee.getName());
								int mergemode = ee.getMergeMode();
								if(match==null){
									// Just add
									newMeta.addChild(ee);
								}else{
									// Merge based on mode
									if(mergemode==1){
										match.mergeFrom(ee);
									}else if(mergemode==2){
										// Simple add always
										newMeta.addChild(ee);
									}else if(mergemode==3){
										// Remove all and just add the new one
										List<XmlElement> items2= newMeta.selectList(ee.getName());
										if(items2!=null){
											for(XmlElement es:items2){
												newMeta.removeChild(es);
											}
										}
										// Add
										newMeta.addChild(ee);
									}
								}
							}
						}
						
						// Add all 'always add' flagged
						for(XmlElement ee:(List<XmlElement>)ctm.getElements()){
							int mergemode = ee.getMergeMode();
							if(mergemode==2){
								newMeta.addChild(ee);
							}
						}						
					}
					
				}else{
					// Non-recursive: elements are appended without checking for duplicates,
					// creating meta if there was none.
					if(ctm.getElements()!=null && ctm.getElements().size()>0){
						XmlElement meta = options.getMeta();
						if(meta==null){
							meta = new XmlElement("meta");
							options.setMeta(meta,this.options.isReplaceAllMeta());							
						}
						items = ctm.getElements();
						if(items!=null){
							for(XmlElement e:items){
								meta.addChild(e);
							}
						}
					}
				}
			}
		}
		
		// Strip out any merge control attributes. They
		// must not be present in the final meta.
		if(options!=null && options.getMeta()!=null){
			options.getMeta().stripMergeControl();
		}

		// Create sink
		boolean create = true;
		// Only an asset that exists becomes an update; a null result means create.
		if(csum!=null && csum.exists()){
			create = false;
		}
		return new AssetSink(
				this.runner,this.session,
				create,path,options,info);
	}
	
	/**
	 * Uploads when the server copy is missing, differs in length or cannot be compared. Example:
	 * server length 4096 and local size 4096, so the checksum of the first 4096 local bytes must
	 * equal the server checksum.
	 */
	private boolean needsUpload(String path,FileInfo meta,ChecksumResult csum) throws IOException
	{
		// Check
		if((csum!=null) && (csum.exists())){
			// File exists so check length
			if(csum.getLength()!=meta.getSize()){
				// Length mismatch, needs to be updated.
				return true;
			}
		}else{
			// File does not yet exist
			return true;
		}
		
		// Get prefix source
		ChecksumSource src = meta.getChecksumSource();
		if(src==null){
			// Cannot compare checksums
			return true;
		}

		// Now do quick sub-check to see if the actual file needs to
		// be updated
		long clen = csum.getLength();
		long ccsum = csum.getChecksum();
		long  cfcsum = src.checksumPrefix(clen);
		if(ccsum!=cfcsum){
			// File needs to be updated!
			return true;
		}
		
		// We should not update this file!
		return false;
	}

	private ChecksumResult queryChecksum(ServerConnection session,
			String path,
			CompileOptions options)
	throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
		ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
		ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException
	{			
		// Only the platform separator is converted; forward slashes already in the path stay as
		// they are.
		if(File.separatorChar!='/'){
			path = path.replace(File.separatorChar,'/');
		}
	
		String fp = PathUtils.joinPath(options.getNamespace(),path,"/");
		String name = options.getName();
		// A configured name replaces the last component of the full path.
		if(name!=null){
			PathParts parts = PathUtils.splitPath(fp,'/',true);
			
			// Replace name in full path
			fp = PathUtils.joinPath(parts.directory,name,"/");
		}

		// Do service
		XmlStringWriter w = new XmlStringWriter();
		w.add("id","path="+fp);
		try {
			XmlElement csu = session.execute("asset.check.sum.get",w.getResult());
			String csum = csu.selectValue("csum");
			// Without a checksum only the exists flag counts. Its result has length 0, so any
			// non-empty local file fails the length check and is uploaded.
			if(csum==null){
				boolean exists = csu.selectBooleanOr("exists",false);
				if(exists==true){
					return new ChecksumResult(true);
				}else{
					return null;
				}
			}
			// Hex text read as a signed long; values with the top bit set throw
			// NumberFormatException.
			long icsum = Long.parseLong(csum,16);
			long leng = csu.selectLong("csum/@length");
			
			// Return result
			return new ChecksumResult(icsum,leng);
		} catch (Exception e) {
			// The session throws a failed connect without declaring it.
			if (e instanceof ConnectException) throw new TransientFailure(e);
			throw e;
		}
	}

	private FileSystemTaskRunner runner = null;
	private ServerConnection session = null;
	private CompileOptions options = null;
}
