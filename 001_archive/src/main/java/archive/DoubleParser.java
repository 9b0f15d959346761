/*
 * Value parser that turns a text span into a Double through DoubleType.parseDouble.
 */
package archive;

class DoubleParser
  implements ValueParser
{
  DoubleParser(DoubleType dt) {this.type = dt;}

  @Override
  public Double parse(String span) {return Double.valueOf(DoubleType.parseDouble(span));}

  final DoubleType type;
}
