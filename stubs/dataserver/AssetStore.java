/*
 * The assets of the stand-in data server (see DataServer): a folder each under <root>/assets,
 * named by the asset's id, holding the content and asset.xml, the asset's description as asset.get
 * gives it:
 *
 *   <asset id="1" version="1"><name/><namespace/><type/>
 *     <content id="1"><type ext="txt">text/plain</type><size>7</size></content><meta/></asset>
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
import java.util.Collection;
import java.util.List;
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
        services.put("asset.get", (call, args, w) -> w.writeNode(describe(args), true));
        services.put("asset.values.get", this::getValues);
        services.put("asset.content.size", this::getContentSize);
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
        String name = args.selectValue("name");
        File content = new File(asset, "content");
        if (call.inputs != null && call.inputs.hasNext()) {
            ContentStream in = call.inputs.next();
            Files.copy(in.getStream(), content.toPath());
            if (type == null) {
                type = in.getName();
            }
        }
        XmlStringWriter xml = new XmlStringWriter();
        xml.startElement("asset", new String[] { "id", String.valueOf(id), "version", "1" });
        xml.writeElement("name", name);
        xml.writeElement("namespace", args.selectValue("namespace"));
        xml.writeElement("type", type);
        if (content.isFile()) {
            String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : null;
            xml.startElement("content", new String[] { "id", "1" });
            xml.writeElement("type", ext == null ? null : new String[] { "ext", ext }, type);
            xml.writeLongElement("size", content.length());
            xml.endElement();
        }
        XmlElement meta = args.findNode("meta");
        if (meta != null) {
            xml.writeNode(meta, true);
        }
        xml.endElement();
        Files.write(new File(asset, "asset.xml").toPath(), xml.getResult().getBytes(StandardCharsets.UTF_8));
        w.writeLongElement("id", id);
    }

    /** The description of the asset with the given id. */
    private XmlElement describe(String id) throws Exception {
        File xml = new File(new File(dir, String.valueOf(Long.parseLong(id))), "asset.xml");
        if (!xml.isFile()) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNotFound", "No asset with id " + id);
        }
        return new XmlDoc().parse(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }

    /** The description of the asset with the id given in args. */
    private XmlElement describe(XmlElement args) throws Exception {
        return describe(args.selectValue("id"));
    }

    /**
     * asset.values.get: the values each xpath selects in the asset's description, as elements
     * named by the xpath's ename.
     */
    private void getValues(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement asset = describe(args);
        w.startElement("asset", new String[] { "id", asset.selectValue("@id") });
        for (Object o : args.getChildrenByName("xpath")) {
            XmlElement xpath = (XmlElement) o;
            Collection values = asset.selectNodes(xpath.getValue());
            for (Object value : values == null ? List.of() : values) {
                w.writeElement(xpath.selectValue("@ename"), String.valueOf(value));
            }
        }
        w.endElement();
    }

    /** asset.content.size: the total content size of the assets with the ids given. */
    private void getContentSize(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        long total = 0;
        for (Object id : args.selectNodes("id")) {
            total += describe((String) id).selectLongOr("content/size", 0);
        }
        w.writeLongElement("total", total);
    }

    /** asset.content.get: the asset's content, as the call's output. */
    private void getContent(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement asset = describe(args);
        File content = new File(new File(dir, asset.selectValue("@id")), "content");
        if (!content.isFile()) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNoContent", "Asset " + asset.selectValue("@id") + " has no content");
        }
        String type = asset.selectValue("content/type");
        call.outputs.add(new Object[] { type, Files.readAllBytes(content.toPath()) });
        w.writeElement("content", new String[] { "type", type }, String.valueOf(content.length()));
    }
}
