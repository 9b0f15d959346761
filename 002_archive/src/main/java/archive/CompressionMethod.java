package archive;

/**
 * A compression method with its id, giving the stages that encode and decode it, each writing to
 * the given sink.
 */
public interface CompressionMethod
{
  /**
   * The id written with the chunks; InflateStage marks its output with 1.
   */
  public int getMethodId( );

  public Stage newEncoder( Sink downstream );

  public Stage newDecoder( Sink downstream );
}
