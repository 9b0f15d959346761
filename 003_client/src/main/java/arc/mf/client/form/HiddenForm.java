package arc.mf.client.form;

import arc.mf.client.file.BrowserUploadElement;
import arc.mf.client.file.LocalFile;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Hidden;

import java.util.List;

/**
 * Encapsulates a native JS object used as the request vehicle for a form
 * request. Transient.
 *
 */
public class HiddenForm extends FormElement {

    /**
     * Multipart encoding is needed for the file inputs to upload their contents.
     */
    private static final String FORM_ENCODING = "multipart/form-data";
    
    protected HiddenForm() {
        // nothing
    }
    
    public static HiddenForm create(int id, String request, List<LocalFile> inputs) {
        HiddenForm form = (HiddenForm) Document.get().createFormElement();
        // The number is the same one used for the paired hidden frame's id.
        String ids = "mf_request_form_" + id;
        form.setId(ids);
        form.setName(ids);
        form.setMethod("POST");
        form.setEncoding(FORM_ENCODING);
        form.setAction("/__mflux_svc__");
        
        // keep it invisible and off-screen
        Style s = form.getStyle();
        s.setPosition(Style.Position.ABSOLUTE);
        s.setVisibility(Style.Visibility.HIDDEN);
        s.setWidth(0, Style.Unit.PX);
        s.setHeight(0, Style.Unit.PX);
        s.setTop(-10000, Style.Unit.PX);
        s.setLeft(-10000, Style.Unit.PX);
        
        // add the request hidden INPUT element
        Hidden h = new Hidden("request", request);
        // The request XML travels as the hidden field "request", ahead of any file parts.
        form.add(h);
        
        // add the existing inputs
        if (inputs != null) {
            for (int i=0; i<inputs.size(); i++) {
                // Entries must be BrowserUploadElement instances, which is what FormRequest's
                // isBrowserObject check is meant to ensure.
                BrowserUploadElement input = (BrowserUploadElement) inputs.get(i);
                // Inputs with no chosen file are not added, but every input is still marked
                // consumed below.
                if (input.path() != null) {
                    form.add(input);
                }
                input.consumed();
            }
        }

        
        // finally append to body
        Document.get().getBody().appendChild(form);
        return form;
    }
    

    public final native void setTargetFrame(String frameName) /*-{
        this.target=frameName;     
    }-*/;
    

    /**
     * The enctype is set through the DOM property rather than an attribute.
     */
    private native void setEncoding(String encoding) /*-{
        this.enctype=encoding;
    }-*/;
    
    // dynamically build it with the hidden INPUT and INPUT elements
    
    public final void add(Hidden h) {
        appendChild(h.getElement());
    }
    
    public final void add(BrowserUploadElement bue) {
        // appendChild moves the existing INPUT out of its place in the page, since a DOM node has
        // only one parent.
        appendChild(bue.element());
    }

    
    public final void destroy() {
        // Removing the form also removes any INPUT elements that were moved into it.
        removeFromParent();
    }
}
