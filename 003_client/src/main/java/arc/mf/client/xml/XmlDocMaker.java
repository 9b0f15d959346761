/*
 * Builds an in-memory tree of LocalXmlElement nodes with a stack: push creates an element under
 * the current one and descends into it, pop climbs back up, and add creates a child without
 * descending. The bottom of the stack is the root, which is also kept in a field so it survives
 * being popped and is reopened by the next push or add. Adding with no root throws ExNoRootNode,
 * and popAll returns the tree and resets the maker.
 */
package arc.mf.client.xml;

import arc.mf.client.util.DateTime;

import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

/**
 * Used to create an XML document that will be used to communicate with the server. This uses a stack based 
 * approach for creating sub-elements and descending into and up from them.
 *
 */
public class XmlDocMaker {
    
    /**
     * Extends AssertionError, so it is unchecked and the throws clauses do not force callers to
     * catch it.
     */
    @SuppressWarnings("serial")
    public static class ExNoRootNode extends AssertionError {
        public ExNoRootNode() {
            super("Cannot add elements without an existing element already on the stack.");
        }
    }
    
    /**
     * Path from the root down to the element that receives new children; the top is the current
     * element.
     */
    private Stack<LocalXmlElement> _nodes;
    /**
     * The first element created; kept even when pops empty the stack, and reset only by clear.
     */
    private LocalXmlElement _root;
        
    public XmlDocMaker() {
        _nodes = new Stack<LocalXmlElement>();
        _root = null;
    }
    
    public XmlDocMaker(String name) {
        this();
        _root = new LocalXmlElement(name);
        _nodes.push(_root);
    }
    
    public XmlDocMaker(String name, String[] attrs) {
        this();
        _root = new LocalXmlElement(name);
        // attrs holds name/value pairs, so an odd length throws ArrayIndexOutOfBoundsException; a
        // pair with a null value is skipped.
        for (int i=0; i<attrs.length; i+=2) {
            if (attrs[i+1] != null) {
                _root.add(new LocalXmlAttribute(attrs[i], attrs[i+1]));
            }
        }
        _nodes.push(_root);
    }
    
    public XmlElement root() {
        if (_nodes.isEmpty()) {
            return _root;
        }
        // While the stack holds anything, its bottom entry is the root element pushed first.
        return _nodes.firstElement();
    }
    
    public XmlElement push(String name) {
        return push(name, null);
    }
    
    public LocalXmlElement push(String name, String[] attributes) {
        LocalXmlElement ele = new LocalXmlElement(name);
        
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                String aname = attributes[i];
                String value = attributes[i + 1];
                if (value != null) {
                    ele.add(new LocalXmlAttribute(aname, value));
                }
            }
        }
        
        // A push after the root has been popped reopens the root, so the new element goes under
        // the old root and the root is kept.
        if (_nodes.isEmpty() && _root != null) {
            _nodes.push(_root);
        }
        // With a root present, this is the top of the stack; with no root at all it is null and
        // the new element has no parent.
        LocalXmlElement c = current();
        if (c != null) {
            c.add(ele);
        }

        // Only true when no root existed, so the first element pushed becomes the root. Example:
        // new XmlDocMaker(), push("a"), push("b") gives root a with child b and stack [a, b].
        if (_nodes.isEmpty()) {
            _root = ele;
        }
        _nodes.push(ele);
        
        return ele;
    }

    public XmlElement push(String name, String[] attributes, String value) {
        LocalXmlElement ele = push(name, attributes);
        ele.setValue(value);
        return ele;
    }
    
    
    
    public LocalXmlElement current() {
        if (_nodes.isEmpty()) {
            // After every entry is popped, the root is still current, so additions still go under
            // it.
            return _root;
        }
        return _nodes.peek();
    }
    
    public void add(XmlElement element) throws ExNoRootNode {
        add(element, true);
    }
    
    public void add(XmlElement element, boolean self) throws ExNoRootNode {
        LocalXmlElement c = current();
        if (c == null) {
            throw new ExNoRootNode();
        }

        if (self) {
            // Add element to current (self).
            c.add(element);
        } else {
            // Add all the sub-elements of element.
            Collection eles = element.elements();
            // With self false, only the children listed by element.elements() are added, as the
            // same objects; a null list adds nothing.
            if (eles != null) {
                Iterator it = eles.iterator();
                while (it.hasNext()) {
                    XmlElement e = (XmlElement) it.next();
                    c.add(e);
                }
            }
        }
    }
    
    public void addAll(Collection<XmlElement> elements) throws ExNoRootNode {
        // A null collection is ignored; each element is added whole under the current element.
        if (elements == null) {
            return;
        }
        Iterator<XmlElement> it = elements.iterator();
        while (it.hasNext()) {
            add(it.next());
        }
    }
    
    public void add(String element) throws ExNoRootNode {
        LocalXmlElement c = current();
        if (c == null) {
            throw new ExNoRootNode();
        }
        c.add(new LocalXmlElement(element));
    }
    
    public void add(String element, String value) throws ExNoRootNode {
        add(element, null, value);
    }
    
    public void addIfSet(String element, String value) throws Throwable {
        if (value == null) {
            return;
        }
        add(element, null, value);
    }
    
    public void add(String element, Object value) throws ExNoRootNode {
        String sval = null;
        // A null value gives a child with no value, while a non-null value is stored as its
        // toString text.
        if (value == null) {
            sval = null;
        } else {
            sval = value.toString();
        }
        add(element, null, sval);
    }

    public void add(String element, boolean value) throws ExNoRootNode {
        add(element, String.valueOf(value));
    }
    
    public void add(String element, int value) throws ExNoRootNode {
        add(element, String.valueOf(value));
    }
    
    public void add(String element, Integer value) throws ExNoRootNode {
        // String.valueOf(Object) applies to the boxed types, so a null Integer, Long or Double
        // becomes the text "null" rather than no value.
        add(element, String.valueOf(value));
    }
    
    public void add(String element, long value) throws ExNoRootNode {
        add(element, String.valueOf(value));
    }
    
    public void add(String element, Long value) throws ExNoRootNode {
        add(element, String.valueOf(value));       
    }
    
    public void add(String element, double value) throws ExNoRootNode {
        add(element, String.valueOf(value));
    }
    
    public void add(String element, Double value) throws ExNoRootNode {
        add(element, String.valueOf(value));
    }

    public void add(String element, Date date) throws ExNoRootNode {
        add(element, DateTime.dateTimeAsServerString(date));
    }
    
    public void addDateOnly(String element, Date value) throws Throwable {
        add(element, DateTime.dateAsServerString(value));
    }
    
    public void add(String element, String[] attributes) throws ExNoRootNode {
        add(element, attributes, (String)null);
    }

    public void add(String element, String[] attributes, String value) throws ExNoRootNode {
        LocalXmlElement c = current();     
        if (c == null) {
            throw new ExNoRootNode();
        }
        // The push and then pop adds a leaf without changing the current element; if the root had
        // been popped, push puts it back on the stack and it stays there.
        push(element, attributes, value);
        pop();
    }

    public void add(String element, String[] attributes, boolean value) throws ExNoRootNode {
        add(element, attributes, String.valueOf(value));
    }

    public void add(String element, String[] attributes, int value) throws ExNoRootNode {
        add(element, attributes, String.valueOf(value));
    }
    
    public void add(String element, String[] attributes, long value) throws ExNoRootNode {
        add(element, attributes, String.valueOf(value));
    }
    
    public void add(String element, String[] attributes, float value) throws ExNoRootNode {
        add(element, attributes, String.valueOf(value));       
    }
    
    public void add(String element, String[] attributes, double value) throws ExNoRootNode {
        add(element, attributes, String.valueOf(value));
    }

    public void add(String element, String[] attributes, Date date) throws ExNoRootNode {
        add(element, attributes, DateTime.dateTimeAsServerString(date));
    }

    public void setValue(String value) {
        // With no root, current() is null and this throws NullPointerException.
        current().setValue(value);
    }
    
    public void appValue(String value) {
        if (value != null) {
            LocalXmlElement c = current();
            String cval = c.value();
            if (cval == null) {
                c.setValue(value);
            } else {
                // Appends to existing text: a value of "ab" followed by appValue("c") becomes
                // "abc".
                c.setValue(c.value() + value);
            }
        }
    }

    public XmlElement pop(int levels) throws EmptyStackException {
        // There must be n, at least, levels on the stack. This pops (levels) number of elements.
        XmlElement ele = null;
        // Returns the last element popped, or null when levels is zero or negative; too few
        // entries throws EmptyStackException part way, leaving those already popped off.
        while (levels-- > 0) {
            ele = pop();   
        }
        return ele;
    }

    public XmlElement pop() throws EmptyStackException {
        // Popping leaves _root untouched, so popping the root does not lose the tree.
        return _nodes.pop();
    }
    
    public XmlElement popAll() {
        XmlElement root = root();
        // The root is read before clear, since clear drops both the stack and the root; later adds
        // throw ExNoRootNode until a new push.
        clear();
        return root;
    }

    public void clear() {
        _nodes.clear();
        _root = null;
    }

}
