/*
 * Checks that XML built with XmlStringWriter parses back through XmlDoc and reads correctly
 * through the element's path queries. The reply() fixture supplies the shared document, and the
 * tests cover plain and typed reads, filters, bad path syntax, missing required values and
 * malformed XML.
 */
package arc.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import archive.XmlElement;
import archive.XmlStringWriter;
import java.util.Date;

import org.junit.Test;

public class XmlLayerTest {

    /** A reply as the agent writes it: nested elements, attributes and text that needs escaping. */
    private static String reply() {
        XmlStringWriter w = new XmlStringWriter();
        w.push("response");
        // Attributes are passed as alternating name and value entries, so this gives reply the
        // attribute type="result", which is read back as reply/@type.
        w.push("reply", new String[] { "type", "result" });
        w.push("result");
        // The ampersand and angle brackets must be escaped on write and restored on parse for the
        // first assertion on asset text to hold.
        w.add("asset", new String[] { "id", "1", "version", "3" }, "first & <one>");
        w.add("asset", new String[] { "id", "2" }, "second");
        w.add("count", 2);
        w.addBoolean("complete", true);
        // The pops close result, reply and response in reverse order of their pushes before
        // document() is read.
        w.pop();
        w.pop();
        w.pop();
        return w.document();
    }

    @Test
    public void replyWrittenByTheWriterReadsBackWithXPath() throws Exception {
        XmlElement root = new XmlDoc().parse(reply());

        assertEquals("response", root.getName());
        assertEquals("result", root.selectValue("reply/@type"));
        // Two asset elements match this path, and the text of the first one is returned.
        assertEquals("first & <one>", root.selectValue("reply/result/asset"));
        assertEquals("3", root.selectValue("reply/result/asset/@version"));
        assertEquals(2, root.selectInt("reply/result/count"));
        assertTrue(root.selectBoolean("reply/result/complete"));
        assertEquals("second", root.selectValue("reply/result/asset[@id='2']"));
        // A filter that matches no element yields null rather than an exception.
        assertNull(root.selectValue("reply/result/asset[@id='3']"));
        // A position counts only the children with the step's name, from 0.
        assertEquals("2", root.selectValue("reply/result/count[0]"));
    }

    @Test
    public void typedValuesRoundTrip() throws Exception {
        // The L suffix keeps the sum in long, because 365 × 24 × 3600 × 1000 = 31,536,000,000
        // would overflow int.
        Date day = new Date(365L * 24 * 3600 * 1000);
        XmlStringWriter w = new XmlStringWriter();
        w.push("r");
        w.addDate("when", day);
        // This value is above the int maximum, so the read back must keep all 64 bits.
        w.add("size", 12345678901L);
        w.pop();

        XmlElement root = new XmlDoc().parse(w.document());
        assertEquals(day, root.selectDate("when"));
        assertEquals(12345678901L, root.selectLong("size"));
        assertEquals("5", new XmlElement("n", Long.valueOf(5)).getValue());
    }

    @Test
    public void malformedXPathIsASyntaxError() throws Exception {
        XmlElement root = new XmlDoc().parse(reply());

        assertThrows(ExSyntaxError.class, () -> root.selectValue("reply/result/asset[@id='2'"));
        assertThrows(ExSyntaxError.class, () -> root.selectValue("reply/result/asset[@id]"));
        // The path parses, but a step below an attribute is invalid, so this gives a different
        // exception type.
        assertThrows(XPath.ExInvalid.class, () -> root.selectValue("reply/@type/result"));
    }

    @Test
    public void missingRequiredValueAndMalformedTextAreErrors() {
        XmlElement root = new XmlDoc().parse(reply());

        Exception e = assertThrows(Exception.class, () -> root.selectInt("reply/result/missing"));
        // The message must name the failing path.
        assertTrue(e.getMessage(), e.getMessage().contains("reply/result/missing"));
        // The end tag for b is missing, so parsing must fail.
        assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a><b></a>"));
    }
}
