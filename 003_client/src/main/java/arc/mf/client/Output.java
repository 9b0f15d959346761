package arc.mf.client;

import arc.mf.client.form.FormRequest;
import arc.mf.client.form.HiddenIFrame;

/**
 * This class represents the outputs returned with a request.
 * 
 * @see ServiceRequest
 * @see ResponseHandler
 * 
 */
public class Output {

    /**
     * The URL for output.mfjp
     */
    private static final String BASE_URL = "/mflux/output.mfjp?_skey=";

    /**
     * Server session ID
     */
    private String _sid;

    /**
     * The output ID, as it is on the server.
     */
    private long _oid;

    /**
     * A single hidden iframe is used to download all files
     */
    private static HiddenIFrame _if = null;

    /**
     * Protected, so that outputs are only constructed within the client
     * library.
     * 
     * @param sid
     *            The server session Id.
     * @param oid
     *            The output id (as returned by the server).
     */
    protected Output(String sid, long oid) {
        // The session id is kept as given; it forms part of the download URL.
        _sid = sid;
        _oid = oid;
    }

    /**
     * The session ID.
     * 
     * @return The session ID used for the request.
     */
    protected String sid() {
        return _sid;
    }

    /**
     * Returns the output ID, as it is on the server.
     * 
     * @return The server file ID.
     */
    public long id() {
        return _oid;
    }

    /**
     * The URL from which this output can be downloaded.
     * 
     * @return The URL of the output
     */
    public String url() {
        // Example: session "abc" and output 7 give /mflux/output.mfjp?_skey=abc&id=7. The session
        // id is not encoded.
        return BASE_URL + _sid + "&id=" + _oid;
    }

    /**
     * Download the output to the client's file system using the (hidden)
     * iframe.
     * 
     * @param filename
     *            The useful suggestion of filename to be offered to users in
     *            the download dialog box.
     * 
     */
    public void download(String filename) {
        // The filename is appended unencoded, so characters such as & or # would change the query.
        String url = url() + "&disposition=attachment&filename=" + filename;
        downloadDataViaBrowser(url);
    }

    /**
     * Method to download data by directing browser to a given URL
     * that should have a "Content-Disposition: attachment" header.
     * 
     * @param url
     *            The url from which to download the data.
     */
    private static void downloadDataViaBrowser(String url) {
        // Created on first download and reused; a new download replaces the frame source, so an
        // earlier one still loading may be cut off.
        if (_if == null) {
            _if = FormRequest.createHiddenFrame();
        }
        _if.setSrc(url);
    }
}
