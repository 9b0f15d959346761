/*
 * The assets of the stand-in data server (see DataServer): a folder each under <root>/assets,
 * named by the asset's id, holding asset.xml (id, name, namespace, type and metadata) and the
 * content.
 */
package dataserver;

import arc.xml.XmlDoc;
import archive.ContentStream;
import archive.XmlElement;
import archive.XmlStringWriter;
import archive.XmlWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

class AssetStore {

    private final File dir;
    private long lastId = 0;

    AssetStore(File dir) {
        this.dir = dir;
        dir.mkdirs();
        for (String name : dir.list()) {
            lastId = Math.max(lastId, Long.parseLong(name));
        }
    }

    void register(Map<String, DataServer.Service> services) {
        services.put("asset.create", this::create);
        services.put("asset.content.get", this::getContent);
    }

    private synchronized long nextId() {
        return ++lastId;
    }

    /**
     * asset.create: a new asset with the name, namespace, type and meta given, and the first
     * attachment as its content (of the attachment's type when no type is given).
     */
    private void create(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        long id = nextId();
        File asset = new File(dir, String.valueOf(id));
        asset.mkdirs();
        String type = args.selectValue("type");
        if (call.inputs != null && call.inputs.hasNext()) {
            ContentStream content = call.inputs.next();
            Files.copy(content.getStream(), new File(asset, "content").toPath());
            if (type == null) {
                type = content.getName();
            }
        }
        XmlStringWriter xml = new XmlStringWriter();
        xml.startElement("asset", new String[] { "id", String.valueOf(id) });
        xml.writeElement("name", args.selectValue("name"));
        xml.writeElement("namespace", args.selectValue("namespace"));
        xml.writeElement("type", type);
        XmlElement meta = args.findNode("meta");
        if (meta != null) {
            xml.writeNode(meta, true);
        }
        xml.endElement();
        Files.write(new File(asset, "asset.xml").toPath(), xml.getResult().getBytes(StandardCharsets.UTF_8));
        w.writeLongElement("id", id);
    }

    /** The description of the asset with the id given in args. */
    private XmlElement describe(XmlElement args) throws Exception {
        File xml = new File(new File(dir, String.valueOf(Long.parseLong(args.selectValue("id")))), "asset.xml");
        if (!xml.isFile()) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNotFound", "No asset with id " + args.selectValue("id"));
        }
        return new XmlDoc().parse(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }

    /** asset.content.get: the asset's content, as the call's output. */
    private void getContent(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement asset = describe(args);
        File content = new File(new File(dir, asset.selectValue("@id")), "content");
        if (!content.isFile()) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNoContent", "Asset " + asset.selectValue("@id") + " has no content");
        }
        String type = asset.selectValue("type") == null ? "application/octet-stream" : asset.selectValue("type");
        call.outputs.add(new Object[] { type, Files.readAllBytes(content.toPath()) });
        w.writeElement("content", new String[] { "type", type }, String.valueOf(content.length()));
    }
}
