package archive;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Date;

/**
 * One sink per file: builds an asset.create or asset.set request, then streams the file content
 * into that request through this object.
 */
class AssetSink extends OutputStream implements OutputSink
{
	public AssetSink(FileSystemTaskRunner runner,ServerConnection session,
			             boolean create,String path,
			             CompileOptions options,FileInfo info)
		throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException
	{
		// Save
		this.runner = runner;

		// Determine asset path
		String ap; 
		String namespace = options.getNamespace();
		String name = options.getName();
		//
		if(File.separator.equals("\\")){
			// Change all (/) to (//) and all (\) to (/) so
			// even if namespace objects contain a (\) it will
			// be treated as part of the name not really a path
			// separator
			path = path.replace("/","\\/");
			// Order matters: forward slashes are escaped first, then every backslash, including
			// the new escapes, becomes a forward slash. Example: "a/b\c" becomes "a\/b\c", then
			// "a//b/c".
			path = path.replace("\\","/");
		}
		// Only an update with a configured name addresses the asset by that name; creation, or no
		// name, uses the local path under the namespace.
		if(create || (name==null)){
			ap = PathUtils.joinPath(namespace,path,"/");
		}else{
			ap = PathUtils.joinPath(namespace,name,"/");
		}
				
		// Determine the extension for the file. 
		String ext = FileUtils.fileExtension(path);
		
		// An existing id means update; determine store
		if(options.hasId()){
			// An explicit id always forces an update, even when the caller asked to create.
			create = false;
		}
		// Looked up before either branch because both requests send the store and the input stream
		// is opened against it.
		String store = queryStore(session,options);
    	
		// Build the request
		if(create){
			// note: the full namespace also includes the
			// rootname so we remove that first and then
			// create it using the 'create' attribute
			PathParts parts = PathUtils.splitPath(ap,'/',true);
			// The directory part goes out with create=true, so the service can create missing
			// parent namespaces.
			XmlStringWriter w = new XmlStringWriter();
			if(parts.directory!=null){
				w.addAttributed("namespace",
						new String[]{"create","true"},parts.directory);
			}
			// An explicit name always wins; the file name from the path is used only when no name
			// is set and name-from-path is on.
			if(name==null){
				if(options.isNameFromPath()){
					name = parts.fileName;
				}
			}
			if(name!=null){
				w.add("name",name);
			}
			if(store!=null){
				w.add("store",store);
			}
			if(options!=null){
				// Core meta
				if(options.getType()!=null){
					w.add("type",options.getType());
				}
				if(options.getModel()!=null){
					w.add("model",options.getModel());
				}
				// Only positive values are sent, so both the -1 default and 0 mean no parent.
				if(options.getPid()>0){
					w.addLong("pid",options.getPid());
				}
				
				// Other
				if(options.getDescription()!=null){
					w.add("description",options.getDescription());
				}
				if(options.isCollection()){
					w.addBoolean("collection",true);
				}
				if(options.isLicence()){
					w.addBoolean("licence",true);
				}
				
				// Geoshape & meta and extra
				if(options.getGeoshape()!=null){
					w.addElement(options.getGeoshape());
				}
				if(options.getMeta()!=null){
					if(options.isAllowIncompleteMeta()){
						// Add service argument as <allow-incomplete-meta>
						w.add("allow-incomplete-meta","true");
					}
					w.addElement(options.getMeta());
				}
				if(options.getExtra()!=null){
					w.addElement(options.getExtra());
				}
			}
			
			// File info and type
			if(info.getLogicalType()!=null){
				w.add("lctype",info.getLogicalType());
			}
			if(info.getEncapsulationType()!=null){
				w.add("ctype",info.getEncapsulationType());
			}
			if(ext!=null){
				w.add("cext",ext);
			}
			// -1 marks an unknown time; any other value is read as milliseconds since the epoch.
			if(info.getAcquisitionStart()!=-1){
				w.addDate("castime",new Date(info.getAcquisitionStart()));
			}
			if(info.getAcquisitionEnd()!=-1){
				w.addDate("caetime",new Date(info.getAcquisitionEnd()));
			}
			if(info.getAdditional()!=null){
				info.getAdditional().writeTo(w);
			}
			this.request = new ServiceRequest(session,"asset.create",w.getResult(),1);
		}else{
			XmlStringWriter w = new XmlStringWriter();
			
			// Asset id or path
			if(options!=null && options.hasId()){
				w.addLong("id",options.getId());
			}else{
				// Without an id the asset is addressed by its full path, sent as "path=" followed
				// by that path.
				w.add("id","path="+ap);
			}
			
			// Meta updates
			if(options!=null){
				// Update meta info
				if(options.getType()!=null){
					w.add("type",options.getType());
				}
				if(options.getDescription()!=null){
					w.add("description",options.getDescription());
				}
				
				// Update geoshape data
				if(options.getGeoshape()!=null){
					w.addElement(options.getGeoshape());
				}
				
				// Update meta info
				if(options.getMeta()!=null){
					// Flag replacing
					if(options.isReplaceAllMeta()){
						w.addBoolean("replace-all-meta",true);
					}
					
					//Add meta
					w.addElement(options.getMeta());
				}
				
				// Allow incomplete/invalid meta
				if(options.isAllowIncompleteMeta()){
					// Add service argument as <allow-incomplete-meta>
					w.add("allow-incomplete-meta","true");
				}
				if(options.isAllowInvalidMeta()){
					// Add service argument as <allow-invalid-meta>
					w.add("allow-invalid-meta","true");
				}
			}

			// File & stream update
			if(info.getLogicalType()!=null){
				w.add("lctype",info.getLogicalType());
			}
			if(info.getEncapsulationType()!=null){
				w.add("ctype",info.getEncapsulationType());
			}

			// Overwrite store and ext
			if(store!=null){
				w.add("store",store);
			}
			if(ext!=null){
				w.add("cext",ext);
			}

			// Comment for version
			if(options.getComment()!=null){
				w.add("comment",options.getComment());
			}
			
			if(info.getAdditional()!=null){
				info.getAdditional().writeTo(w);
			}
			
			this.request = new ServiceRequest(session,"asset.set",w.getResult(),1);
		}

		// Configure the request and open its input stream
		request.setMaxChunkCount(options.getMaxChunkCount());
		request.setChunkSize(options.getChunkSize());
		// Long.MAX_VALUE is passed as the length rather than the file size.
		stream = request.openInput(
				info.getEncapsulationType(),
				null,
				"asset:"+store,
				Long.MAX_VALUE);
	}

	public void write(int b) throws IOException
	{
		stream.write(b);
	}

	public void write(byte[] b,int offset,int length) throws IOException
	{
		stream.write(b,offset,length);
	}

	/**
	 * Safe to call repeatedly; only the first call closes the stream. The request itself is closed
	 * separately by closeRequest.
	 */
	public void close() throws IOException
	{
		if(stream!=null){
			stream.close();
			stream = null;
		}
	}

	/**
	 * Asks the server which store backs the namespace, using "/" when options or its namespace is
	 * null. A ConnectException is rethrown as TransientFailure.
	 */
	private String queryStore(ServerConnection session,CompileOptions options)
		throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException
	{
		String namespace = "/";
		if(options!=null){
			if(options.getNamespace()!=null){
				namespace = options.getNamespace();
			}
		}
		XmlStringWriter w = new XmlStringWriter();
		w.add("namespace",namespace);

		try {
			XmlElement doc = session.execute("asset.namespace.store.name",w.getResult());
			return doc.selectValue("store");
		} catch (Exception e) {
			// The session throws a failed connect without declaring it.
			if (e instanceof ConnectException) throw new TransientFailure(e);
			throw e;
		}
	}

	public void closeRequest() throws IOException
	{
		this.request.close();
	}

	public void submit() 
	{
		this.runner.dispatch(this.request);
	}
	
	public OutputStream openStream()
	{
		// This sink is its own output stream
		return this;
	}

	private FileSystemTaskRunner runner = null;
	private ServiceRequest request=null;
	private OutputStream stream=null;
}
