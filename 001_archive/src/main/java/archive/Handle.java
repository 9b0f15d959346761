/*
 * Empty marker type passed to Listener's start and stop callbacks.
 */
package archive;

public interface Handle 
{  
}
