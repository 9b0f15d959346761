package arc.mf.host;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.xhr.client.XMLHttpRequest;

/**
 * The library's host: runs the job named by the page's ?job= parameter, shows its transcript on
 * the page and posts it to /result on the server the page came from.
 */
public class Host implements EntryPoint {

    public void onModuleLoad() {
        final String job = Window.Location.getParameter("job");
        // The handler is set before the job runs, so exceptions thrown by the job are reported
        // too.
        GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
            public void onUncaughtException(Throwable e) {
                report(job, "uncaught: " + e);
            }
        });
        Jobs.run(job, new Jobs.Done() {
            public void done(String transcript) {
                report(job, transcript);
            }
        });
    }

    private static void report(String job, String transcript) {
        Element pre = Document.get().createPreElement();
        // setInnerText shows the transcript as text, not as HTML.
        pre.setInnerText(transcript);
        Document.get().getBody().appendChild(pre);
        XMLHttpRequest xhr = XMLHttpRequest.create();
        xhr.open("POST", "/result?job=" + job);
        // Each call posts once, so an uncaught exception after done posts a second transcript.
        xhr.send(transcript);
    }

}
