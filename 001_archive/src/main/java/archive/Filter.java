/*
 * Holds a filter's expression and type, exposed only through getters.
 */
package archive;

public class Filter {
  private String expression;
  private String type;

  public String getExpression() {
    return this.expression;
  }

  public String getType() {
    return this.type;
  }
}
