package arc.mf.client.file;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;

/**
 * Wraps a browser file INPUT element used as a form input.
 */
public class BrowserUploadElement implements LocalFile {
    private InputElement         _input;
    private BrowserFileConsumedHandler   _ch;
    
    public BrowserUploadElement(InputElement e,
            BrowserFileConsumedHandler ch) {
        // Tag names are compared ignoring case because the DOM may report them in upper case.
        String name = e.getNodeName();
        if (!name.equalsIgnoreCase("input")) {
            throw new AssertionError("BrowserUploadElement expects an INPUT of type FILE. Found: " + name);
        }
        String type = e.getAttribute("type");
        // A missing type attribute is treated the same as a non-file type and rejected.
        if (type == null || !type.equalsIgnoreCase("file")) {
            throw new AssertionError("BrowserUploadElement expects an INPUT of type FILE: Found type=" + type);
        }
        _input = e;
        _ch = ch;
    }
    
    public Element element() {
        return _input;
    }
    
    /** Alway true. */
    public boolean isBrowserObject() {
        return true;
    }
    
    /**
     * Extract the path from the HTML input element. 
     */
    public String path() {
        String p = _input.getValue();
        if (p == null) {
            return null;
        }
        // An empty or whitespace-only value means no file was chosen, so null is returned;
        // HiddenForm skips inputs whose path is null.
        if (p.trim().length() == 0) {
            return null;
        }
        return p;
    }
    
    /** Always false */
    public boolean isDirectory() {
        return false;
    }
    
    /** Always true */
    public boolean isFile() {
        return true;
    }
    
    public void consumed() {
        // The handler is optional; with no handler this does nothing.
        if (_ch != null) _ch.consumed();
    }
    
    /**
     * Process the list of files. Will call the handler once with a null list
     * of files as the browser does not permit reading of an INPUT elements
     * contents.
     */
    public void files(Filter filter, long start, long end, FileHandler handler) {
        // The handler is called exactly once, with zero counts and a null list, so callers must
        // accept a null list.
        handler.process(0, 0, 0, null);
    }

    /**
     * Return -1 as we have no way of knowing.
     */
    public long length() {
        return -1;
    }

    public String name() {
        // Same value as path(), so this is null when no file is chosen.
        return path();
    }

    /**
     * Return -1 as we have no way of knowing.
     */
    public long lastModified() {
        return -1L;
    }

    /**
     * False
     */
    public boolean canWrite() {
        return false;
    }
    
    /** null */
    public String description() {
        return null;
    }

    public String iconURL(int size) {
        return null;
    }
}
