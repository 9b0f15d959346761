/*
 * Sends a service request as a multipart POST from a hidden form whose target is a hidden iframe,
 * so the server's reply loads into that frame. Each call builds a fresh frame and form under the
 * current sequential id and attaches a FrameLoadListener that parses the reply and removes both.
 * It then submits the form. Only browser INPUT file elements may be sent as inputs.
 */
package arc.mf.client.form;

import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServerRoute;
import arc.mf.client.ServiceRequest;
import arc.mf.client.file.LocalFile;

import java.util.List;

public class FormRequest {

    /** Sequential id */
    private static int _fid = 0;

    public static boolean inputsAreCorrectType(List<LocalFile> inputs) {
        if (inputs == null) {
            return true;
        }
        for (int i=0; i<inputs.size(); i++) {
            if (!inputs.get(i).isBrowserObject()) {
                return false;
            }
        }
        return true;
    }

    public static ServiceRequest sendRequestToServer(ServiceRequest r, String sid, int seq, ServerRoute route,
            String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        
        if (inputs != null) {
            if (!inputsAreCorrectType(inputs)) {
                throw new AssertionError("Invalid types of inputs supplied for form request. They must be browser INPUT elements");
            }
        }
        
        // Frame and form are built with the same _fid before the counter advances, so their ids
        // pair up as mf_request_iframe_N and mf_request_form_N.
        HiddenIFrame frame = HiddenIFrame.create(_fid);
        HiddenForm form = HiddenForm.create(_fid, RemoteServer.createRequestXML(sid, seq, route, service, args, nbOutputs), inputs);
        form.setTargetFrame(frame.getId());
        _fid++;
        // A caller-supplied request object is reused, otherwise a new one is built; either way it
        // is returned and the listener checks it for abort when the reply loads.
        if (r == null) {
            r = new ServiceRequest("/__mflux_svc__/", false, route, service, args, inputs, nbOutputs, rh);
        }
        // The listener is attached before submitting so the reply cannot load unobserved.
        frame.setLoadListener(new FrameLoadListener(r, frame, form, rh));
        
        try {
            form.submit();
        } catch (Throwable t) {
            // A failure to submit is reported to the response handler instead of being thrown to
            // the caller.
            rh.processError(t);
        }
        return r;
    }
    
    
    public static HiddenIFrame createHiddenFrame() {
        // Uses and advances the same counter, so a frame made here never shares an id with one
        // made for a request.
        return HiddenIFrame.create(_fid++);
    }
}
