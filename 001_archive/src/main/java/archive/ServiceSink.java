package archive;

import arc.mf.client.ServiceRequest;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Streams a file into the service named by a NamedFilter, with arguments built from the filter's
 * type template and its variable bindings.
 */
class ServiceSink extends OutputStream implements OutputSink
{
	public ServiceSink(FileSystemTaskRunner runner,ServerConnection session,
			NamedValues filter,
			String path,CompileOptions options,
			FileInfo info)
	{
		// Save
		try {
			this.runner = runner;
			
			String type = filter.getValue();
			
			// Iterate over the doc you want to send.
			if(filter.hasValues()){
				// Null, we have to create an <args> tag
				if(type==null){
					// A null template with bindings becomes an empty args element.
					type = "";
				}
				//
				String namespace = options.getNamespace();
				String name = options.getName();
				
				if(File.separator.equals("\\")){
					// Change all (/) to (//) and all (\) to (/) so
					// even if namespace objects contain a (\) it will
					// be treated as part of the name not really a path
					// separator
					path = path.replace("/","\\/");
					// Same escaping as in AssetSink: "a/b\c" becomes "a//b/c".
					path = path.replace("\\","/");
				}
				
				String ap = PathUtils.joinPath(namespace,path,"/");
				
				// Determine the extension for the file. 
				String ext = FileUtils.fileExtension(path);
				
				PathParts parts = PathUtils.splitPath(ap,'/',true);
				String root = parts.directory;
				if(root==null){
					root = namespace;
				}
				if(name==null){
					name = parts.fileName;
				}
				
				// Do arguments
				XmlElement re;
				// Wrap the type data in <args>, since it may not have a
				// single root element and the service call expects <args>.
				String wrapped = "<args>" + type + "</args>";
				XmlDoc doc = new XmlDoc();
				doc.parseString(wrapped);
				re = doc.getDocument();

				// Over-write
				for(VariableBinding b : (List<VariableBinding>)filter.getValues()){
					String n = b.getName();
					// Bindings apply in list order. Both namespace names bind the same value, and
					// unknown names are ignored.
					if(n.equals("root.namespace")){
						b.bind(re,"namespace",namespace);
					}else if(n.equals("namespace")){
						b.bind(re,"namespace",namespace);
					}else if(n.equals("name")){
						b.bind(re,"name",name);
					}else if(n.equals("description")){
						b.bind(re,"description",options.getDescription());
					}else if(n.equals("type")){
						b.bind(re,"type",options.getType());
					}else if(n.equals("logical.type")){
						b.bind(re,"lctype",info.getLogicalType());
					}else if(n.equals("encapsulation.type")){
						b.bind(re,"ctype",info.getEncapsulationType());
					}else if(n.equals("extension")){
						b.bind(re,"cext",ext);
					}else if(n.equals("model")){
						b.bind(re,"model",options.getModel());
					}else if(n.equals("geoshape")){
						b.bindElement(re,"geoshape",options.getGeoshape());
					}else if(n.equals("meta")){
						b.bindElement(re,null,options.getMeta());
					}else if(n.startsWith("variable:")){
						// Determine the variable name
						String varname = n.substring("variable:".length());
						// An unset variable binds null.
						b.bind(re,varname,options.getVariable(varname));
					}
				}
				
				// Save as string to re-create the 'type'
				type = re.toXml(false);
			}
			
			// Filter named
			String sname = filter.getKey();
			// The service name may come from a variable; an unset one is an error.
			if(sname.startsWith("variable:")){
				String varname = sname.substring("variable:".length());
				sname = options.getVariable(varname);
				if(sname==null){
					throw new Exception("FCP: variable "
							+ varname
							+ " has not been set. It is required "
							+ "for the service name.");
				}
			}

			// Build the request
			this.request = new ServiceRequest(session,
					sname,
					type,1);
			
			// Configure the request and open its input stream
			request.setMaxChunkCount(options.getMaxChunkCount());
			
			// Nulls are OK for names...
			this.stream = request.openInput(
				info.getEncapsulationType(),
				null,
				null,
				Long.MAX_VALUE);
			
		} catch (Throwable e) {
			// Every failure, checked ones included, leaves the constructor unchanged, although it
			// declares none.
			throw rethrow(e);
		}
	}

	public void write(int b) throws IOException
	{
		this.stream.write(b);
	}

	public void write(byte[] b,int offset,int length) throws IOException
	{
		this.stream.write(b,offset,length);
	}

	public void close() throws IOException
	{
		if(this.stream!=null){
			this.stream.close();
			this.stream = null;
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

	// Rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original throwable is thrown and nothing is
		// ever returned.
		throw (T) thrown;
	}
	
	private FileSystemTaskRunner runner=null;
	private ServiceRequest request=null;
	private OutputStream stream=null;
}
