package archive;

/**
 * Validator of documents against an XmlDocDefinition. XmlDocDefinition only keeps a reference to
 * one, which nothing sets, so no members are needed.
 */
public class DocValidator {
}
