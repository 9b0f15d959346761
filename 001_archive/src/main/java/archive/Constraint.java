package archive;

/**
 * Represents a constraint on a data type.
 */

public class Constraint extends Range {

}
