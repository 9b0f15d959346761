package archive;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The proxy credentials given to the agent, by proxy key (see RouteEntry.getProxyKey); routes
 * created later through the same proxy use them. Saved credentials are kept in
 * proxy-credentials.xml in the agent's directory and read back on the agent's next run.
 */
public class ProxyCredentialStore {

	private static Map<String, ProxyCredentials> credentials = null;

	private static File file() {
		return new File(AgentConfig.getBaseDir(), "proxy-credentials.xml");
	}

	private static Map<String, ProxyCredentials> load() {
		if (credentials == null) {
			credentials = new HashMap<>();
			File f = file();
			if (f.isFile()) {
				try {
					XmlElement root = new XmlDoc().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					for (Object o : root.elements()) {
						XmlElement p = (XmlElement) o;
						credentials.put(p.selectValue("@key"),
								new ProxyCredentials(p.selectValue("user"), p.selectValue("password"), true));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return credentials;
	}

	public static synchronized ProxyCredentials get(String key) {
		return load().get(key);
	}

	/**
	 * Keeps the credentials for the proxy; saved ones are written out with the others saved.
	 */
	public static synchronized void store(String key, ProxyCredentials c) throws IOException {
		load().put(key, c);
		if (!c.isSaved()) {
			return;
		}
		XmlStringWriter w = new XmlStringWriter();
		w.startElement("proxy-credentials");
		for (Map.Entry<String, ProxyCredentials> e : credentials.entrySet()) {
			if (e.getValue().isSaved()) {
				w.startElement("proxy", new String[] { "key", e.getKey() });
				w.writeElement("user", e.getValue().getUser());
				w.writeElement("password", e.getValue().getPassword());
				w.endElement();
			}
		}
		w.endElement();
		EncodedFileWriter fw = new EncodedFileWriter(file());
		try {
			fw.write(w.getResult());
		} finally {
			fw.close();
		}
	}
}
