/*
 * Picks which AjaxRequest implementation to build, keeping the choice for cross-domain requests in
 * shared static state. Only cross-domain calls try XDomainRequest; when that native object is
 * missing, the choice switches to the XMLHttpRequest wrapper for all later calls.
 */
package arc.mf.client.xhr;

public class AjaxRequestFactory {
    public enum Factory {
        MICROSOFT_IE_8_PLUS,
        OTHER;

        public AjaxRequest create() {
            switch (this) {
                case MICROSOFT_IE_8_PLUS: {
                    XDomainRequest xdr = XDomainRequest.create();
                    // Null means the browser has no XDomainRequest, and the caller falls back.
                    if (xdr == null) {
                        return null;
                    }
                    return new XDomainAjaxRequest(xdr);
                }
                default: {
                    XMLHttpRequest xhr = XMLHttpRequest.create();
                    return new XHttpAjaxRequest(xhr);
                }
            }
        }
    }
    
    public static Factory _factory = Factory.MICROSOFT_IE_8_PLUS;
    
    public static void setExplicitCrossDomain(boolean explicit) { 
        if (explicit) { 
            _factory = Factory.MICROSOFT_IE_8_PLUS;
        } else {
            _factory = Factory.OTHER;
        }
    }
    
    public static AjaxRequest create() { 
        return create(false);      
    }
    
    public static AjaxRequest create(boolean xdomain) {
        if (xdomain) {
            // Falls back to XMLHttpRequest when XDomainRequest is not available.
            AjaxRequest ar = _factory.create();
            if (ar == null) {
                // The switch is remembered, so later cross-domain calls skip the failed attempt
                // until setExplicitCrossDomain(true) restores it.
                _factory = Factory.OTHER;
                ar = _factory.create();
            }
            return ar;
        } else {
            return Factory.OTHER.create();
        }
    }

}
