package archive;

import arc.http.HttpRequest;

/**
 * Answers /__security__?referrer=URL. The browser opens it on the agent's secure port so the user
 * can accept the agent's certificate, which happens before the request arrives; the answer sends
 * the browser back to the referrer page.
 */
public class SecurityHandler implements RequestHandler {

    /**
     * False: the browser already comes over HTTPS, and a plain request is sent back all the same.
     */
    @Override
    public boolean requiresHttps() {
        return false;
    }

    @Override
    public HttpResponse handle(HttpRequest request) {
        String referrer = request.getParameter("referrer");
        if (referrer == null || referrer.length() == 0) {
            return new ErrorResponse(HttpResponse.BAD_REQUEST, request.getUrl(), "Missing parameter: referrer");
        }
        return new RedirectResponse(referrer);
    }

}
