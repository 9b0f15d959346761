package archive;

/**
 * Expression span parser that reuses DoubleType's parsing rules; the stored type is not used when
 * parsing.
 */
class DoubleParser
  implements ValueParser
{
  DoubleParser(DoubleType dt) {this.type = dt;}

  DoubleParser(DoubleType2 owner) {this.type = null; this.owner = owner;}

  @Override
  public Double parse(String span) {return Double.valueOf(DoubleType.parseDouble(span));}

  final DoubleType type;

  DoubleType2 owner;
}
