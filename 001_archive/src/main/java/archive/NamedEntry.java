/*
 * Named entry with an optional constraint. It turns a value into a constrained Range, checks a
 * Range against that constraint, and compares fields by ObjectUtils.equal.
 */
package archive;

public class NamedEntry {
    private String name;
    private String description;
    private Constraint type;

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof NamedEntry) {
        return isEqualTo((NamedEntry) obj);
      } else {
        return false;
      }
    }

    public boolean isEqualTo(NamedEntry me) {
      if (!ObjectUtils.equal(this.name, me.name))
        return false;
      if (!ObjectUtils.equal(this.description, me.description))
        return false;
      if (!ObjectUtils.equal(this.type, me.type))
        return false;

      return true;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds a new Range from the value and the constraint's minimum, maximum, pattern and default
     * value. It returns null when there is no constraint.
     */
    public Range bind(String value) {
        if (this.type == null)
            return null;

        return new Range(value, type.getMinimum(), type.getMaximum(),
                type.getPattern(), type.getDefaultValue());
    }

    /**
     * Without a constraint, no value is accepted.
     */
    public boolean accepts(Range value) {
        // if we have no type then we fail
        if (this.type == null)
            return false;

        if (this.type.accepts(value))
            return true;
        return false;
    }
}
