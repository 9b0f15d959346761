/*
 * Output stream that feeds bytes into a server service request built from an asset's service name
 * and argument XML. The constructor fills the arguments from the asset's metadata bindings, using
 * values from CompileOptions and the MatchContext. It then resolves the service name and opens one
 * request input named by the context path. write() calls pass straight to that input; close() ends
 * the input, finish() closes the request, and close2() hands it to CompileTask.destroyRequest().
 */
package archive;

import arc.mf.client.ServiceRequest;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

class MetadataUpdateOutput extends OutputStream implements MatchOutcome {

    private CompileTask owner;
    private ServiceRequest req;
    private OutputStream out;

    public MetadataUpdateOutput(CompileTask owner, ServerConnection cxn,
	    ExistingAsset asset, String outPath, CompileOptions co, MatchContext context) {
	try {
	    this.owner = owner;

	    String params = asset.getValue();
	    // Without bindings, the asset's value is sent unchanged as the argument XML.
	    if (asset.hasValues()) {
		if (params == null) {
		    params = "";
		}
		String ns = co.getNamespace();
		String n = co.getName();
		String op = outPath;
		// When the file separator is a backslash, backslashes in the output path become forward
		// slashes before the path is joined to the namespace.
		if (File.separator.equals("\\")) { // windows
		    op = op.replace("/", "\\/");
		    op = op.replace("\\", "/");
		}
		String fillExp = PathUtils.joinWithSeparator(ns, op, "/");
		String ffext = ExtensionUtils.getExtension(op);
		NamespaceName ffnn = PathUtils.splitOnChar(fillExp, '/', true);
		String namePrefix = ffnn.head;
		if (namePrefix == null) {
		    namePrefix = ns;
		}
		// With no explicit name, the tail from splitting the joined path on '/' is used.
		if (n == null) {
		    n = ffnn.tail;
		}

		// The args wrapper gives the fragment a single root, so several sibling elements still
		// parse as one document.
		String params2 = "<args>" + params + "</args>";
		XmlDoc doc = new XmlDoc();
		doc.parse(params2);
		XmlElement root = doc.getRoot();
		// Both namespace forms write the same element, and "variable:x" writes variable x (null
		// when unset) to element x. Unrecognised binding names are skipped.
		for (MetadataBinding binding : (List<MetadataBinding>) asset.getValues()) {
		    String vname = binding.getVariableName();
		    if (vname.equals("root.namespace")) {
			binding.applyString(root, "namespace", ns);
		    } else if (vname.equals("namespace")) {
			binding.applyString(root, "namespace", ns);
		    } else if (vname.equals("name")) {
			binding.applyString(root, "name", n);
		    } else if (vname.equals("description")) {
			binding.applyString(root, "description", co.getDescription());
		    } else if (vname.equals("type")) {
			binding.applyString(root, "type", co.getType());
		    } else if (vname.equals("logical.type")) {
			binding.applyString(root, "lctype", context.getType());
		    } else if (vname.equals("encapsulation.type")) {
			binding.applyString(root, "ctype", context.getPath());
		    } else if (vname.equals("extension")) {
			binding.applyString(root, "cext", ffext);
		    } else if (vname.equals("model")) {
			binding.applyString(root, "model", co.getModel());
		    } else if (vname.equals("geoshape")) {
			binding.applyNode(root, "geoshape", co.getGeoShape());
		    } else if (vname.equals("meta")) {
			binding.applyNode(root, null, co.getMeta());
		    } else if (vname.startsWith("variable:")) {
			String vname2 = vname.substring("variable:".length());
			String value = co.getVariable(vname2);
			binding.applyString(root, vname2, value);
		    }
		}

		params = root.toXml(false);
	    }

	    String sname = asset.getKey();
	    // A "variable:" prefix takes the service name from a CompileOptions variable; an unset
	    // variable aborts construction.
	    if (sname.startsWith("variable:")) {
		String vname = sname.substring("variable:".length());
		sname = co.getVariable(vname);
		if (sname == null) {
		    throw new Exception("FCP: variable " + vname
			    + " has not been set. It is required for the "
			    + "service name.");
		}
	    }

	    req = new ServiceRequest(cxn, sname, params, 1);
	    // The options' retry count becomes the request's maximum chunk count.
	    req.setMaxChunks(co.getRetryCount());
	    out = req.addInput(context.getPath(), null, null, Long.MAX_VALUE);
	} catch (Throwable t) {
	    // Checked failures are rethrown unchanged but undeclared, so callers see the original
	    // exception type.
	    throw sneakyThrow(t);
	}
    }

    @Override
    public void write(int b) throws IOException {
	out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
	out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
	// A second close() does nothing because out is cleared after the first.
	if (out == null) {
	    return;
	}
	out.close();
	out = null;
    }

    @Override
    public void finish() throws IOException {
	req.close();
    }

    @Override
    public void close2() {
	owner.destroyRequest(req);
    }

    @Override
    public OutputStream openStream() {
	return this;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	throw (T) t;
    }

}
