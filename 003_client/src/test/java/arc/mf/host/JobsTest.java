/*
 * Runs the jobs in Jobs that need no browser and compares each returned transcript in full with
 * the expected text, one "label: value" line per step.
 */
package arc.mf.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The jobs whose classes are plain Java, run on the JVM.
 */
public class JobsTest {

    @Test
    public void writer() {
        // The expected text shows `<`, `&` and `"` in element text written as entities, the same
        // output from the maker and from the string, and a pop past the root ending in
        // EmptyStackException.
        assertEquals("""
                maker: <request service="asset.get"><args><id>7</id><name>a &lt; b &amp; &quot;c&quot;</name><deep>true</deep><note lang="en">first second</note></args><empty/></request>
                string: <request service="asset.get"><args><id>7</id><name>a &lt; b &amp; &quot;c&quot;</name><deep>true</deep><note lang="en">first second</note></args><empty/></request>
                cleared: <domain>system</domain><service target="hub">asset.get</service><args>bell rings</args><open><inner/></open>
                pop past root: java.util.EmptyStackException
                """, Jobs.writer());
    }

    @Test
    public void futures() {
        // The lines must come in the order the futures settle; an explicit abort shows up
        // downstream as an error with its own message and reports the outcome ABORTED.
        assertEquals("""
                before: false
                then: 42
                rendezvous: [x, y]
                combine: [c, d]
                sequence: [one, two] 2
                sequence with error: error disk full
                ran: [one, two]
                error downstream: error no such asset
                aborted work: error The future was explicitly aborted
                abort: ABORTED
                aborted: true
                """, Jobs.futures());
    }

}
