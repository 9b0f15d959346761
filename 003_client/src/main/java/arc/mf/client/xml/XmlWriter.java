package arc.mf.client.xml;

import arc.mf.client.util.DateTime;

import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;

/**
 * Writes a document one element at a time: push opens an element under the current one, pop
 * closes it, and each add writes a whole element (push, value, pop). Subclasses decide where the
 * elements go.
 */
public abstract class XmlWriter {

    /**
     * attributes holds name and value pairs, or is null; a pair with a null value is skipped.
     */
    public abstract XmlWriter push(String element, String[] attributes);

    public abstract XmlWriter pop() throws EmptyStackException;

    /**
     * Closes every open element.
     */
    public abstract XmlWriter popAll();

    /**
     * removeUnsafe drops the control characters that XML 1.0 cannot hold.
     */
    public abstract void setValue(String value, boolean removeUnsafe);

    public abstract void appValue(String value);

    public abstract void clear();

    public XmlWriter push(String element) {
        return push(element, null);
    }

    /**
     * A null value still writes the element, without a value.
     */
    public XmlWriter add(String element, String[] attributes, String value) {
        push(element, attributes);
        // With a null value nothing is written between push and pop, so XmlStringWriter writes
        // <x/>.
        if (value != null) {
            setValue(value, false);
        }
        return pop();
    }

    public XmlWriter add(String element, String value) {
        return add(element, null, value);
    }

    public XmlWriter add(String element, boolean value) {
        // Written as "true" or "false", which are the only values booleanValue accepts.
        return add(element, String.valueOf(value));
    }

    public XmlWriter add(String element, long value) {
        return add(element, String.valueOf(value));
    }

    public XmlWriter add(String element, Date value) {
        return add(element, DateTime.dateTimeAsServerString(value));
    }

    /**
     * Writes the element with its attributes, value and sub-elements; with self false, only its
     * sub-elements.
     */
    public XmlWriter add(XmlElement e, boolean self) {
        if (self) {
            List<XmlAttribute> as = e.attributes();
            // With no attributes the array is empty, so push writes none.
            String[] attributes = new String[as == null ? 0 : as.size() * 2];
            for (int i = 0; i < attributes.length; i += 2) {
                attributes[i] = as.get(i / 2).name();
                attributes[i + 1] = as.get(i / 2).value();
            }
            push(e.name(), attributes);
            if (e.value() != null) {
                setValue(e.value(), false);
            }
        }
        List<XmlElement> es = e.elements();
        // Each sub-element is written whole, with its own attributes, value and sub-elements, in
        // list order.
        if (es != null) {
            for (XmlElement se : es) {
                add(se, true);
            }
        }
        // With self false nothing was pushed, so nothing is popped.
        return self ? pop() : this;
    }

}
