/*
 * Wraps a service request that is sent through the DTI applet instead of over HTTP. execute passes
 * it to DTI, and abort cancels the applet request stored by setRequest.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIApplet;

public class AppletServiceRequest extends ServiceRequest {

	private DTIApplet.Request _ar;

	public AppletServiceRequest(String url, boolean crossDomain, String service, String args, int nbOutputs,
			ResponseHandler rh) {
		super(url, crossDomain, null, service, args, null, nbOutputs, rh);
	}

	public void setRequest(DTIApplet.Request ar) {
		_ar = ar;
	}

	@Override
	public void abort(ServiceAbortHandler ah) {
		if (aborted()) {
			return;
		}
		// If no applet request has been set yet, abort does nothing and the request is not marked
		// complete.
		if (_ar == null) {
			return;
		}
		_ar.abort();
		_ar = null;
		setComplete();
		ah.abort(ServiceAbortHandler.Outcome.ABORTED, null);
	}

	@Override
	public void execute() {
		if(aborted()){
			return;
		}
		DTI.sendRequestToApplet(this, 1, this.service(), this.arguments(), this.nbOutputs(), this.responseHandler());
		
	}

}
