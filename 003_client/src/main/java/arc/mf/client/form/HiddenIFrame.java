package arc.mf.client.form;

import arc.mf.client.dom.IFrameLoadListener;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;

/**
 * Extends iFrame with additional DOM manipulations required for a transient
 * frame used for a form POST.
 *
 */
public class HiddenIFrame extends IFrameElement {

    /**
     * This src gives the frame an empty document, so no page is loaded before the form posts.
     */
    private static final String SECURE_IFRAME_SRC = "javascript:''";
    
    protected HiddenIFrame() {
        // nothing
    }
    
    public static HiddenIFrame create(int id) {
        String ids = "mf_request_iframe_" + id;
        HiddenIFrame frame = createFrame(ids);
        frame.setId(ids);
        frame.setSrc(SECURE_IFRAME_SRC);
        // The frame is attached to the body before the form is submitted, so the form's target
        // exists.
        Document.get().getBody().appendChild(frame);
        return frame;
    }

    /**
     * Create iframe element; 
     * works on IE since if you set iframe.name, it is lost
     */
    private static HiddenIFrame createFrame(String name) {

        Element div = Document.get().createDivElement();
        // The name doubles as the form target, so it must equal the id that FormRequest passes to
        // setTargetFrame.
        div.setInnerHTML("<iframe src=\"" + SECURE_IFRAME_SRC + "\" name='" + name
                + "' style='position:absolute;width:0;height:0;border:0'>");
        // The wrapping div is discarded; the iframe stays detached until create appends it.
        return (HiddenIFrame) div.getFirstChildElement().cast();
    }

    public final void add(HiddenForm form) {
        appendChild(form);
    }

    public final void setLoadListener(FrameLoadListener l) {
        // The listener object is built only for its effect; no reference to it is kept.
        new IFrameLoadListener(this, l);
    }
    
    /**
     * After the form load, the frame contents should be the 'reply' document.
     * 
     * @return A JSNI object encapsulating an XML document.
     */
    public final native JavaScriptObject responseXML() /*-{
        return this.contentWindow.document;
    }-*/;

    /**
     * @return A JSNI object encapsulating an XML document.
     */
    public final native JavaScriptObject rootXMLElement() /*-{
        return this.contentWindow.document.documentElement;
    }-*/;

    
    /**
     * Removes the frame from the document.
     */
    public final void destroy() {
        removeFromParent();
    }
    
    public final static native void setGlobalName(String name) /*-{
        (function() {
            $wnd.name = name;
        })();
    }-*/;
}
