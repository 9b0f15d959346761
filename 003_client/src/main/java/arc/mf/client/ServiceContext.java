package arc.mf.client;

/*
 * Represents context associated with a service operation, holding human
 * readable information.
 */
public class ServiceContext {
    
    // Human readable information about the context
    private String _info;
    
    public ServiceContext(String info) {
        _info = info;
    }
    
    public String information() {
        return _info;
    }
    
    /**
     * Returns the text unchanged, which is null when the context was built with null.
     */
    @java.lang.Override
	public String toString(){
    	return information();
    }
}
