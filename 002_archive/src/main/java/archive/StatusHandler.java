package archive;

import arc.http.HttpRequest;

/**
 * Answers /__status__ with a small XML status: the agent is running, and its version and build
 * time.
 */
public class StatusHandler implements RequestHandler {

    @Override
    public boolean requiresHttps() {
        return false;
    }

    @Override
    public HttpResponse handle(HttpRequest request) {
        XmlStringWriter w = new XmlStringWriter();
        w.startElement("status", new String[] { "state", "running" });
        w.writeElement("version", VersionInfo.getVersion());
        w.writeElement("build-time", VersionInfo.getBuildDate());
        w.endElement();
        return new StreamResponse(w.getResult(), "text/xml; charset=UTF-8");
    }

}
