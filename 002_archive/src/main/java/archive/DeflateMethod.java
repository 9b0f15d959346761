/*
 * Deflate compression, reported as method 2, which pairs a DeflateStage encoder at the configured
 * level with an InflateStage decoder.
 */
package archive;

public class DeflateMethod implements CompressionMethod
{
  private int level;

  public DeflateMethod( int level )
  {
    this.level = level;
  }

  @Override
  public int getMethodId( )
  {
    return 2;
  }

  @Override
  public Stage newEncoder( Sink downstream )
  {
    return new DeflateStage( downstream, level );
  }

  @Override
  public Stage newDecoder( Sink downstream )
  {
    return new InflateStage( downstream );
  }

}
