package arc.mf.client;

import archive.RemoteFault;
import archive.XmlElement;

import java.util.Collection;

/**
* An error reported by the server while executing a service.
*/
public class ServerClient$ExServer extends Exception implements RemoteFault {
    private String service;
    private String code;
    private Collection aliases;
    private String stackText;
    private String detail;
    private XmlElement reply;
    /**
     * Kept separately from Throwable's cause, so getCause does not return it.
     */
    private ServerClient$ExServer cause;

    public ServerClient$ExServer( String service, String code, Collection aliases, String detail, XmlElement reply, String stackText, ServerClient$ExServer cause ) {
        super( buildMessage( service, code, detail ) );
        this.service = service;
        this.code = code;
        this.aliases = aliases;
        this.stackText = stackText;
        this.detail = detail;
        this.reply = reply;
        this.cause = cause;
    }

    @Override
    public String getType() {
        return this.code;
    }

    @Override
    public String getStackText() {
        return this.stackText;
    }

    @Override
    public String getDetail() {
        return this.detail;
    }

    /**
     * Compares the code and then each alias, ignoring case. code must not be null here, although
     * buildMessage accepts a null code.
     */
    public boolean matchesError( String testCode ) {
        if ( this.code.equalsIgnoreCase( testCode ) ) {
            return true;
        }
        if ( this.aliases != null ) {
            for ( Object alias : this.aliases ) {
                if ( ( ( String ) alias ).equalsIgnoreCase( testCode ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example: "executing asset.get: [code]: detail". Null parts are left out.
     */
    private static String buildMessage( String service, String code, String detail ) {
        String msg = "executing " + service;
        if ( code != null ) {
            msg += ": [" + code + "]";
        }
        if ( detail != null ) {
            msg += ": " + detail;
        }
        return msg;
    }
}
