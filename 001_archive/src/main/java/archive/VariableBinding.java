package archive;

import arc.xml.XmlDoc;

public class VariableBinding {
    private String name, path, alias;
    private BindingKind kind;

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getAlias() {
        return this.alias;
    }

    public void bind(XmlElement target, String srcVarName, String srcVarValue) {
        // target is where this binding points to...
        // srcVarValue is the value from the producer...
        // srcVarName is the name of the variable...
        // kind desrcibes how to bind..
        try {
            // bind could be null for an opt var...
            if (srcVarValue == null)
                return;


            /*
             * the alias, if there is one, replaces the variable name
             */
            String varName = srcVarName;
            if (getAlias() != null){
                varName = getAlias();
            }

            // A path that finds nothing also leaves the target unchanged, without error.
            XmlElement item = target.findElement(getPath());


            /*
             * nowhere to put the var so ignore it
             */
            if (item == null)
                return;

            XmlElement slave;

            // The alias or variable name is used only for ELEMENT children and the XML error
            // message. VALUE overwrites the found element's value.
            switch (kind) {
                case ELEMENT:
                    XmlElement se = new XmlElement(varName, srcVarValue);

                    item.addChild(se);

                    break;
                case VALUE:

                    item.setValue(srcVarValue); 

                    break;


                case XML:
                    // parse the value ...

                    try {
                        XmlDoc pse = new XmlDoc();
                        // The value must be a complete XML document. A parse failure is rethrown
                        // with the variable name in its message.
                        pse.parseString(srcVarValue);
                        slave = pse.getDocument();
                    } catch (Throwable t) {
                        throw new Exception("FCP: failed to parse XML for variable: " + varName + ": " + t.getMessage(), t);
                    }
                    // Only the parsed root's children are added; the root element itself is
                    // dropped.
                    item.addChildren(slave.getChildren());
                    break;
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions unchanged without declaring them.
            throw sneakyThrow(t);
        }

    }

    /*
     * SAME AS PREVIOUS except this takes child element
     */

    public void bindElement(XmlElement target, String srcVarName, XmlElement slave) {
        // target is where this binding points to...
        // srcVarName is the name of the variable...
        // kind desrcibes how to bind..

        // bind could be null for an opt var...
        if (slave == null)
            return;


        /*
         * the alias, if there is one, replaces the variable name
         */
        String varName = srcVarName;
        if (getAlias() != null)
            varName = getAlias();
        XmlElement item = target.findElement(getPath());


        /*
         * nowhere to put the var so ignore it
         */
        if (item == null)
            return;

        // There is no XML case here, so a binding of that kind adds nothing. ELEMENT adds a
        // renamed copy, so the caller's element is not attached.
        switch (kind) {
            case ELEMENT:

                XmlElement se = slave.copy();
                se.setName(varName);

                item.addChild(se);

                break;
            case VALUE:

                item.setValue(slave.toString());

                break;
        }

    }

    // rethrows the throwable as it is, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, letting checked exceptions pass
        // undeclared. The return type lets callers write "throw".
        throw (T) t;
    }
}
