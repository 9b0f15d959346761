package archive;

/**
 * The protocol a server address is reached by: whether it is a web (HTTP) protocol and whether
 * it is encrypted.
 */
public enum Protocol {

    HTTP(true, false);

    private final boolean web;
    private final boolean secure;

    Protocol(boolean web, boolean secure) {
        this.web = web;
        this.secure = secure;
    }

    public boolean isWeb() {
        return web;
    }

    public boolean isSecure() {
        return secure;
    }
}
