package archive;

/**
 * Stores information about namespace bindings to nodes; during the
 * parsing of a node, these bindings are stored in a temporary cache
 * and later loaded onto the node instance. This is meant as an internal
 * class of the XML framework, modelling data in {@linkplain XmlTreeHandler}.
 */
class NamespaceBinding {
    /** The prefix for the namespace */
    public String m_prefix;
    /** The namespace URI */
    public String m_uri;
}
