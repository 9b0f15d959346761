package archive;

import java.io.IOException;

/**
 * Used to describe the desired characteristics of an attachment. 
 */
public class Attachment
{
    /** 
     * Construct specifying the name and stream to include with the
     * request. 
     */
    public Attachment(String name,AbstractStream data,String source)
        throws IOException
    {
        assign(name,data,source);
    }       
    
    /** The name that will be specified with the stream. */
    public String getName()
    {
        return this.name;
    }
    
    /** The extension that should be used if storing. */
    public String getExtension()
    {
        // Uses the text after the last '.' in source. With no source, no dot, or a trailing dot,
        // the stream's content type is used instead; for example, "a.tar.gz" gives "gz".
        if(source==null)
            return getData().getContentType();
        
        int idx = source.lastIndexOf('.');
        if(idx==-1)
            return getData().getContentType();
                
        String ext = source.substring(idx+1);
        
        // an empty extension falls back to the content type
        if(ext.length()==0)
            return this.getData().getContentType();
        
        return ext;
    }
    
    /** Get the size of the sourced data */
    public long getSize()
    {
        return this.getData().bytesRemaining();
    }
    
    /** The stream to include with the request as an attachment. */
    public AbstractStream getData()
    {
        return this.data;
    }
    
    public String getSource()
    {
        return this.source;
    }
    
    public void close()
        throws IOException 
    {
        if(this.data!=null) {
            this.data.close();
            // Clearing data makes close idempotent, and later rewind and isSizeChanged calls do
            // nothing.
            this.data=null;
        }
    }
    
    public void rewind() throws IOException
    {
        if(data==null)
            return;
        if(data.isSeekable()) {            
            data.seek(0);
        }
    }
    
    /**
     * The expected size is captured when data is assigned; a difference after rewind means a
     * resend would not carry the original bytes.
     */
    public boolean isSizeChanged()
    {
        if(data==null)
            return false;   
        
        if(data.bytesRemaining()!=expectedSize)
            return true;
        else
            return false;
    }
    
    /** Assigns the name, stream and source, closing any previous stream. */
    protected void assign(String name,AbstractStream data,String source)
        throws IOException
    {
        // Reassigning closes the old stream first, so this object owns the stream it holds.
        if(this.data!=null)
            this.data.close();
        
        this.name = name;
        this.source = source;
        this.data = data;
        
        if(data!=null)
            this.expectedSize = data.bytesRemaining();
        else
            this.expectedSize=0;
    }                
    private String name;
    private AbstractStream data = null;
    private String source;
    private String title = null;
    private long expectedSize;
    public String getTitle(){
    	 return this.title;
    }
}
