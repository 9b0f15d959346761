/*
 * Method 1 stores data unchanged, using a pass-through StoreStage for both encoding and decoding.
 */
package archive;

final class StoreMethod implements CompressionMethod
{
  @Override
  public int getMethodId( )
  {
    return 1;
  }

  @Override
  public Stage newEncoder( Sink downstream )
  {
    return new StoreStage( downstream );
  }

  @Override
  public Stage newDecoder( Sink downstream )
  {
    return new StoreStage( downstream );
  }

}
