/*
 * Stage whose compress returns each request as it is; STORE holds a shared store method.
 */
package archive;

public class StoreStage extends Stage
{
  protected StoreStage( Sink downstream )
  {
    super( downstream );
  }
  
  public final static CompressionMethod STORE = new StoreMethod( );

  @Override
  protected WriteRequest compress( WriteRequest item ) {
    return item;
  }
}
