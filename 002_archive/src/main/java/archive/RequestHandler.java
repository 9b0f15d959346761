/*
 * Contract for path handlers: a handler says whether it requires https and builds the response for
 * a request.
 */
package archive;

import arc.http.HttpRequest;

public interface RequestHandler {

    public boolean requiresHttps();

    public HttpResponse handle(HttpRequest request);

}
