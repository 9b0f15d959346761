/*
 * Callback pair notified when a Handle starts and when it stops.
 */
package archive;

public interface Listener 
{  public void onStart(Handle h);
   public void onStop (Handle h);
}
