package arc.file.matching.metadata;

/**
 * No transformer is registered under the name a metadata transform asked for.
 */
public class ExTransformerNotFound extends Exception {

    public ExTransformerNotFound(String name) {
        super("Transformer not found: " + name);
    }
}
