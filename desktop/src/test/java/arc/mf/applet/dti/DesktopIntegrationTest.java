package arc.mf.applet.dti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arc.mf.dti.applet.AppletTest.Host;
import arc.xml.XmlDoc;
import archive.XmlElement;
import dataserver.DataServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DesktopIntegration applet as the page calls it, in the plug-in stand-in under Xvfb, with
 * the stand-in data server as its code base.
 */
public class DesktopIntegrationTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DataServer server;
    private static Host host;
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        File root = tmp.newFolder("server");
        Files.write(new File(root, "users.xml").toPath(),
                "<users><user domain=\"test\" name=\"alice\" password=\"pw1\"/></users>".getBytes());
        server = new DataServer(0, root);
        session = serve("<service name=\"system.logon\"><args><domain>test</domain><user>alice</user>"
                + "<password>pw1</password></args></service>").selectValue("reply/result/session");
        host = new Host(tmp.newFolder("home"), "-applet", DesktopIntegration.class.getName(), "-codebase",
                "http://127.0.0.1:" + server.getPort() + "/");
        host.await("ready");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
        server.stop();
    }

    /** Sends a service call straight to the data server; its reply. */
    private static XmlElement serve(String service) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/__mflux_svc__/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("<request>" + service + "</request>").getBytes(StandardCharsets.UTF_8));
        return xml(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static XmlElement xml(String text) throws Exception {
        return new XmlDoc().parse(text);
    }

    /** Polls statusOfJob until the job has ended; its state. */
    private static String awaitJob(String ticket) throws Exception {
        for (int i = 0; i < 600; i++) {
            String state = xml(host.call("statusOfJob\t<job><ticket>" + ticket + "</ticket></job>")).selectValue("@state");
            if (!state.equals("WAITING") && !state.equals("PREPARING") && !state.equals("EXECUTING")
                    && !state.equals("TERMINATING")) {
                return state;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + ticket + " did not end");
    }

    private static String ticket(String result) throws Exception {
        return xml(result).selectValue("ticket");
    }

    @Test
    public void localFilesAreListedCountedAndDeletedInTheWorkArea() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.txt").toPath(), "aa".getBytes());
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "bbb".getBytes());

        assertEquals("[a.txt]", String.valueOf(xml(host.call("listFilesAndDirectories\t" + dir)).selectNodes("file/name")));
        assertEquals("[sub]", String.valueOf(xml(host.call("listDirectories\t" + dir)).selectNodes("directory/name")));
        // Links to folders are counted without being followed: one back up the tree, one elsewhere.
        File elsewhere = tmp.newFolder();
        Files.write(new File(elsewhere, "keep.txt").toPath(), "k".getBytes());
        Files.createSymbolicLink(new File(dir, "loop").toPath(), dir.toPath());
        Files.createSymbolicLink(new File(dir, "sub/out").toPath(), elsewhere.toPath());
        assertEquals("2", host.call("numberOfFiles\t" + dir));
        String count = ticket(host.call("countFiles\t" + dir));
        assertEquals("COMPLETED", awaitJob(count));
        XmlElement counted = xml(host.call("describeJob\t<job><ticket>" + count + "</ticket></job>"));
        assertEquals("2", counted.selectValue("files"));
        assertEquals("5", counted.selectValue("size"));

        // Only what lies in the applet's work area may be deleted.
        assertEquals("false", xml(host.call("canDeleteFileOrDirectory\t" + dir + "/a.txt")).selectValue("can-delete"));
        File work = new File(host.call("workAreaPath"), "scratch.txt");
        Files.write(work.toPath(), "x".getBytes());
        assertEquals("true", xml(host.call("canDeleteFileOrDirectory\t" + work)).selectValue("can-delete"));
        assertEquals("1", xml(host.call("deleteFileOrDirectory\t" + work)).selectValue("nb-files"));
        assertFalse(work.exists());
        // A folder deleted with a link in it: the link goes, what it points to stays.
        File folder = new File(host.call("workAreaPath"), "scratch");
        folder.mkdir();
        Files.createSymbolicLink(new File(folder, "out").toPath(), elsewhere.toPath());
        host.call("deleteFileOrDirectory\t" + folder);
        assertFalse(folder.exists());
        assertTrue(new File(elsewhere, "keep.txt").exists());
    }

    @Test
    public void assetsGoUpAndComeDownAsJobs() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "one.txt").toPath(), "one".getBytes());
        Files.write(new File(dir, "two.txt").toPath(), "two".getBytes());

        // Two files go up as one archive.
        String create = ticket(host.call("createAsset\t" + session + "\t<a><namespace>/di</namespace><name>pair.aar</name>"
                + "<file><path>" + dir + "/one.txt</path></file><file><path>" + dir + "/two.txt</path></file></a>"));
        assertEquals("COMPLETED", awaitJob(create));
        File out = tmp.newFolder();
        assertEquals("COMPLETED", awaitJob(ticket(host.call("downloadAssets\t" + session + "\t<d><namespace>/di</namespace>"
                + "<to>" + out + "</to><decompress>true</decompress></d>"))));
        assertEquals("one", new String(Files.readAllBytes(new File(out, "di/pair/one.txt").toPath())));
        assertEquals("two", new String(Files.readAllBytes(new File(out, "di/pair/two.txt").toPath())));

        // The asset modified (the server's first): one file, as is.
        String id = "1";
        assertEquals("COMPLETED", awaitJob(ticket(host.call("modifyAsset\t" + session + "\t<a><id>" + id + "</id><file><path>"
                + dir + "/two.txt</path></file></a>"))));
        File again = tmp.newFolder();
        assertEquals("COMPLETED", awaitJob(ticket(host.call("downloadAssets\t" + session + "\t<d><id>" + id
                + "</id><to>" + again + "</to></d>"))));
        assertEquals("two", new String(Files.readAllBytes(new File(again, "pair.aar").toPath())));

        // A long count, terminated.
        String count = ticket(host.call("countFiles\t/usr"));
        host.call("terminateJob\t<job><ticket>" + count + "</ticket><remove>false</remove></job>");
        assertEquals("TERMINATED", awaitJob(count));
        assertEquals("true", host.call("removeJob\t<job><ticket>" + count + "</ticket></job>"));

        // An import of a file still being written (it waits until the file settles), terminated.
        Files.write(new File(dir, "fresh.txt").toPath(), "fresh".getBytes());
        String imported = ticket(host.call("importAssets\t" + session + "\t<i><namespace>/term</namespace><file><path>"
                + dir + "/fresh.txt</path></file></i>"));
        Thread.sleep(1000);
        host.call("terminateJob\t<job><ticket>" + imported + "</ticket><remove>false</remove></job>");
        assertEquals("TERMINATED", awaitJob(imported));
        assertEquals("0", serve("<service name=\"asset.query\" session=\"" + session + "\"><args><where>namespace='/term'"
                + "</where><action>count</action></args></service>").selectValue("reply/result/value"));
    }

    @Test
    public void aLocalXmlDatabaseKeepsDocuments() throws Exception {
        String id = host.call("createDB\t<db><document>notes</document><xml>&lt;note&gt;&lt;text&gt;hi&lt;/text&gt;&lt;/note&gt;</xml></db>");
        String key = "<db><document>notes</document><id>" + id + "</id>";
        assertEquals("hi", xml(host.call("retrieveDB\t" + key + "</db>")).selectValue("text"));
        host.call("updateDB\t" + key + "<xml>&lt;note&gt;&lt;text&gt;bye&lt;/text&gt;&lt;/note&gt;</xml></db>");
        assertEquals("bye", xml(host.call("retrieveDB\t" + key + "</db>")).selectValue("text"));
        assertTrue(host.call("searchDB\t<db><document>notes</document><xpath>note[text='bye']</xpath></db>")
                .contains("<id>" + id + "</id>"));
        host.call("deleteDB\t" + key + "</db>");
        assertTrue(host.call("retrieveDB\t" + key + "</db>").contains("XmlDB$ExNotFound"));
    }

    @Test
    public void externalApplicationsAreFoundAndLaunched() throws Exception {
        assertEquals("true", host.call("externalApplicationExists\tsh"));
        assertEquals("false", host.call("externalApplicationExists\tno-such-application"));
        assertTrue(Long.parseLong(host.call("launchExternalApplication\t<launch><arg>sh</arg><arg>-c</arg><arg>exit 0</arg></launch>")) > 0);
    }
}
