/*
 * The assets of the stand-in data server (see DataServer): a folder each under <root>/assets,
 * named by the asset's id, holding the content and asset.xml, the asset's description as asset.get
 * gives it:
 *
 *   <asset id="1" version="1"><name/><namespace/><type/><stime>1</stime>
 *     <content id="1"><type ext="txt">text/plain</type><size>7</size></content><meta/></asset>
 *
 * asset.set writes a new version over the old: only the newest is kept. stime is the time of
 * the last change.
 */
package dataserver;

import arc.xml.XmlDoc;
import archive.ContentStream;
import archive.LimitedInputStream;
import archive.OutputFactory;
import archive.OutputWriter;
import archive.XmlElement;
import archive.XmlStringWriter;
import archive.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        services.put("asset.set", this::set);
        services.put("asset.get", this::get);
        services.put("asset.check.sum.get", this::getChecksum);
        services.put("asset.namespace.store.name", (call, args, w) -> w.writeElement("store", "data"));
        services.put("asset.values.get", this::getValues);
        services.put("asset.content.size", this::getContentSize);
        services.put("asset.query", this::query);
        services.put("asset.namespace.list", this::listNamespaces);
        services.put("asset.archive.create", this::createArchive);
        services.put("geo.shapefile.create.assets", this::createShapefile);
    }

    private synchronized long nextId() {
        return ++lastId;
    }

    /** asset.create: a new asset (see store); its id. */
    private void create(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        long id = nextId();
        new File(dir, String.valueOf(id)).mkdirs();
        store(call, id, 1, args, null);
        w.writeLongElement("id", id);
    }

    /**
     * asset.set: a new version of the asset given by id (a number, or "path=" and its namespace and
     * name), whose values and content replace those given (see store); its version.
     */
    private void set(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement old = find(args.selectValue("id"));
        if (old == null) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNotFound", "No asset " + args.selectValue("id"));
        }
        int version = Integer.parseInt(old.selectValue("@version")) + 1;
        store(call, Long.parseLong(old.selectValue("@id")), version, args, old);
        w.writeIntElement("version", version);
    }

    /**
     * Writes the asset's description for the version: name, namespace, type and meta from args,
     * else from the old description; the content from the call's first input (its type from
     * ctype, else type, else the input's type), else the old content.
     */
    private void store(DataServer.Call call, long id, int version, XmlElement args, XmlElement old) throws Exception {
        File asset = new File(dir, String.valueOf(id));
        File content = new File(asset, "content");
        String ctype = args.selectValue("ctype") != null ? args.selectValue("ctype") : args.selectValue("type");
        if (call.inputs != null && call.inputs.hasNext()) {
            ContentStream in = call.inputs.next();
            Files.copy(in.getStream(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (ctype == null) {
                ctype = in.getName();
            }
        } else if (ctype == null && old != null) {
            ctype = old.selectValue("content/type");
        }
        String name = valueOf(args, old, "name");
        String type = valueOf(args, old, "type");
        if (type == null) {
            type = ctype;
        }
        XmlStringWriter xml = new XmlStringWriter();
        xml.startElement("asset", new String[] { "id", String.valueOf(id), "version", String.valueOf(version) });
        xml.writeElement("name", name);
        xml.writeElement("namespace", valueOf(args, old, "namespace"));
        xml.writeElement("type", type);
        xml.writeLongElement("stime", System.currentTimeMillis());
        if (content.isFile()) {
            String ext = args.selectValue("cext");
            if (ext == null && name != null && name.lastIndexOf('.') > 0) {
                ext = name.substring(name.lastIndexOf('.') + 1);
            }
            xml.startElement("content", new String[] { "id", String.valueOf(version) });
            xml.writeElement("type", ext == null ? null : new String[] { "ext", ext }, ctype == null ? type : ctype);
            xml.writeLongElement("size", content.length());
            xml.endElement();
        }
        XmlElement meta = args.findNode("meta") != null ? args.findNode("meta") : (old == null ? null : old.findNode("meta"));
        if (meta != null) {
            xml.writeNode(meta, true);
        }
        xml.endElement();
        Files.write(new File(asset, "asset.xml").toPath(), xml.getResult().getBytes(StandardCharsets.UTF_8));
    }

    private static String valueOf(XmlElement args, XmlElement old, String name) throws Exception {
        String value = args.selectValue(name);
        return (value != null || old == null) ? value : old.selectValue(name);
    }

    /** The description of the asset given by a number or "path=" its namespace and name; or null. */
    private XmlElement find(String id) throws Exception {
        if (!id.startsWith("path=")) {
            return new File(new File(dir, id), "asset.xml").isFile() ? describe(id) : null;
        }
        String path = id.substring("path=".length());
        for (XmlElement asset : all()) {
            if (path.equals(asset.selectValue("namespace") + "/" + asset.selectValue("name"))) {
                return asset;
            }
        }
        return null;
    }

    /**
     * asset.check.sum.get: for the asset given, the CRC-32 of its content (hex) and the content's
     * length, or whether it exists when it has no content.
     */
    private void getChecksum(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement asset = find(args.selectValue("id"));
        File content = asset == null ? null : content(asset);
        if (content == null) {
            w.writeBooleanElement("exists", asset != null);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(content.toPath()));
        w.writeElement("csum", new String[] { "length", String.valueOf(content.length()) }, Long.toHexString(crc.getValue()));
    }

    /** The description of the asset with the given id. */
    private XmlElement describe(String id) throws Exception {
        File xml = new File(new File(dir, String.valueOf(Long.parseLong(id))), "asset.xml");
        if (!xml.isFile()) {
            throw new DataServer.Fault("arc.mf.server.Asset$ExNotFound", "No asset with id " + id);
        }
        return new XmlDoc().parse(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }

    /** asset.get: the asset's description, and its content as the output when the caller takes one. */
    private void get(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        XmlElement asset = describe(args);
        w.writeNode(asset, true);
        if (call.wanted > 0 && content(asset) != null) {
            call.outputs.add(new Object[] { asset.selectValue("content/type"), Files.readAllBytes(content(asset).toPath()) });
        }
    }

    /** The description of the asset with the id given in args. */
    private XmlElement describe(XmlElement args) throws Exception {
        return describe(args.selectValue("id"));
    }

    /** asset.values.get: the asset's values (see writeValues). */
    private void getValues(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        writeValues(describe(args), args, w);
    }

    /**
     * The values each xpath element of args selects in the asset's description, as elements named
     * by the xpath's ename.
     */
    private static void writeValues(XmlElement asset, XmlElement args, XmlWriter w) throws Exception {
        w.startElement("asset", new String[] { "id", asset.selectValue("@id"), "version", asset.selectValue("@version") });
        Collection xpaths = args.getChildrenByName("xpath");
        for (Object o : xpaths == null ? List.of() : xpaths) {
            XmlElement xpath = (XmlElement) o;
            Collection values = asset.selectNodes(xpath.getValue());
            for (Object value : values == null ? List.of() : values) {
                w.writeElement(xpath.selectValue("@ename"), String.valueOf(value));
            }
        }
        w.endElement();
    }

    /**
     * The descriptions of all assets, in order of id; an asset still being made (its asset.xml,
     * written last, not there yet) is left out.
     */
    private List<XmlElement> all() throws Exception {
        List<XmlElement> assets = new ArrayList<>();
        long[] ids = Arrays.stream(dir.list()).mapToLong(Long::parseLong).sorted().toArray();
        for (long id : ids) {
            if (new File(new File(dir, String.valueOf(id)), "asset.xml").isFile()) {
                assets.add(describe(String.valueOf(id)));
            }
        }
        return assets;
    }

    /** The descriptions of the assets that match the where clause of args, in order of id. */
    private List<XmlElement> select(XmlElement args) throws Exception {
        List<XmlElement> assets = new ArrayList<>();
        for (XmlElement asset : all()) {
            if (Where.matches(args.selectValue("where"), asset)) {
                assets.add(asset);
            }
        }
        return assets;
    }

    /**
     * asset.query: the assets the where clause selects, by action: count; sum (with the number of
     * values summed, nbe) or max of an xpath's values; get-value, the values of each xpath (see
     * writeValues); otherwise their ids. The last two page from idx (1 first) by size, with a
     * cursor saying whether the page is the last (total/@complete) and where the next starts.
     */
    private void query(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        List<XmlElement> assets = select(args);
        String action = args.selectValueOr("action", "get-id");
        if (action.equals("count")) {
            w.writeLongElement("value", assets.size());
        } else if (action.equals("sum") || action.equals("max")) {
            Double result = null;
            int n = 0;
            for (XmlElement asset : assets) {
                Collection values = asset.selectNodes(args.selectValue("xpath"));
                for (Object value : values == null ? List.of() : values) {
                    double d = Double.parseDouble(String.valueOf(value));
                    result = result == null ? d : action.equals("sum") ? result + d : Math.max(result, d);
                    n++;
                }
            }
            if (action.equals("sum")) {
                w.writeElement("value", new String[] { "nbe", String.valueOf(n) }, String.valueOf(result == null ? 0 : result));
            } else if (result != null) {
                w.writeElement("value", String.valueOf(result));
            }
        } else {
            int from = (int) args.selectLongOr("idx", 1) - 1;
            int to = (int) Math.min(assets.size(), from + args.selectLongOr("size", assets.size()));
            for (XmlElement asset : assets.subList(Math.min(from, to), to)) {
                if (action.equals("get-value")) {
                    writeValues(asset, args, w);
                } else {
                    w.writeElement("id", asset.selectValue("@id"));
                }
            }
            w.startElement("cursor");
            if (to < assets.size()) {
                w.writeIntElement("next", to + 1);
            }
            w.writeElement("total", new String[] { "complete", String.valueOf(to >= assets.size()) }, String.valueOf(assets.size()));
            w.endElement();
        }
    }

    /** asset.namespace.list: the namespaces directly below the one given that hold assets. */
    private void listNamespaces(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        String parent = args.selectValue("namespace").replaceAll("/+$", "") + "/";
        java.util.TreeSet<String> children = new java.util.TreeSet<>();
        for (XmlElement asset : all()) {
            String ns = asset.selectValue("namespace");
            if (ns != null && ns.startsWith(parent)) {
                children.add(ns.substring(parent.length()).split("/")[0]);
            }
        }
        w.startElement("namespace", new String[] { "path", args.selectValue("namespace") });
        for (String child : children) {
            w.writeElement("namespace", child);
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

    /** The asset's content for /mflux/content.mfjp: its type, bytes and extension; null when none. */
    Object[] content(String id) throws Exception {
        XmlElement asset = find(id);
        File content = asset == null ? null : content(asset);
        if (content == null) {
            return null;
        }
        return new Object[] { asset.selectValue("content/type"), Files.readAllBytes(content.toPath()),
                asset.selectValue("content/type/@ext") };
    }

    /** An icon for /mflux/icon.mfjp: a PNG of the given size, its colour after the extension. */
    byte[] icon(String ext, int size) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.LIGHT_GRAY);
        g.fillRect(0, 0, size, size);
        g.setColor(new java.awt.Color(ext == null ? 0 : ext.hashCode() & 0xffffff));
        g.fillRect(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The content file of the asset, or null when it has none. */
    private File content(XmlElement asset) throws Exception {
        File content = new File(new File(dir, asset.selectValue("@id")), "content");
        return content.isFile() ? content : null;
    }

    /**
     * asset.archive.create: the content of the assets the where clause selects, as one archive in
     * the format asked (aar, the project's own, written by its OutputFactory; zip, tar or tar.gz),
     * each under its namespace and name.
     */
    private void createArchive(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        String format = args.selectValueOr("format", "aar");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = null;
        OutputWriter aar = null;
        String type;
        if (format.equals("aar")) {
            aar = OutputFactory.create(bytes, args.selectIntOr("clevel", 6), false);
            type = "application/arc-archive";
        } else if (format.equals("zip")) {
            out = new ZipOutputStream(bytes);
            ((ZipOutputStream) out).setLevel(args.selectIntOr("clevel", 6));
            type = "application/zip";
        } else if (format.equals("tar") || format.equals("tar.gz")) {
            out = format.equals("tar") ? bytes : new GZIPOutputStream(bytes);
            type = format.equals("tar") ? "application/x-tar" : "application/x-gtar";
        } else {
            throw new DataServer.Fault("arc.archive.ArchiveRegistry$ExUnsupported", "Archive format not supported: " + format);
        }
        int count = 0;
        for (XmlElement asset : select(args)) {
            File content = content(asset);
            if (content == null) {
                continue;
            }
            String name = (asset.selectValue("namespace") + "/" + asset.selectValue("name")).replaceAll("^/+", "");
            if (aar != null) {
                try (InputStream in = new FileInputStream(content)) {
                    aar.addEntry(asset.selectValue("content/type"), name, new LimitedInputStream(in, content.length()));
                }
            } else if (out instanceof ZipOutputStream) {
                ((ZipOutputStream) out).putNextEntry(new ZipEntry(name));
                // An aborted call stops here rather than archiving the rest.
                try (InputStream in = new FileInputStream(content)) {
                    byte[] buffer = new byte[1 << 20];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        if (call.aborted) {
                            throw new DataServer.Fault("arc.utils.Task$ExAborted", "The call was aborted");
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                // A ustar header: name, mode, owner, size and time in octal, the checksum over the
                // header, then the data padded to 512 bytes.
                byte[] header = new byte[512];
                put(header, 0, name);
                put(header, 100, "0000644");
                put(header, 108, "0000000");
                put(header, 116, "0000000");
                put(header, 124, String.format("%011o", content.length()));
                put(header, 136, String.format("%011o", content.lastModified() / 1000));
                put(header, 148, "        ");
                header[156] = '0';
                put(header, 257, "ustar");
                put(header, 263, "00");
                int sum = 0;
                for (byte b : header) {
                    sum += b & 0xff;
                }
                put(header, 148, String.format("%06o", sum) + "\0 ");
                out.write(header);
                Files.copy(content.toPath(), out);
                out.write(new byte[(int) ((512 - content.length() % 512) % 512)]);
            }
            count++;
        }
        if (aar != null) {
            aar.close();
        } else {
            if (!(out instanceof ZipOutputStream)) {
                out.write(new byte[1024]);
            }
            out.close();
        }
        call.outputs.add(new Object[] { type, bytes.toByteArray() });
        w.writeIntElement("count", count);
    }

    private static void put(byte[] header, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, header, at, b.length);
    }

    /**
     * geo.shapefile.create.assets: a shapefile (.shp, .shx and .dbf in a zip) of the geometry
     * type asked, with a record for each asset the where clause selects, holding its id and name.
     * The store keeps no geometry, so each record's shape is the null shape.
     */
    private void createShapefile(DataServer.Call call, XmlElement args, XmlWriter w) throws Exception {
        List<XmlElement> assets = select(args);
        int n = assets.size();
        String geometry = args.selectValueOr("geometry", "polygon");
        int shapeType = geometry.equals("point") ? 1 : geometry.equals("polyline") ? 3 : 5;
        ByteBuffer shp = shapeHeader(50 + 6 * n, shapeType, 100 + 12 * n);
        ByteBuffer shx = shapeHeader(50 + 4 * n, shapeType, 100 + 8 * n);
        int nameLength = 64;
        ByteBuffer dbf = ByteBuffer.allocate(32 + 2 * 32 + 1 + n * (1 + 10 + nameLength) + 1).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).put((byte) 126).put((byte) 1).put((byte) 1).putInt(n).putShort((short) (32 + 2 * 32 + 1))
                .putShort((short) (1 + 10 + nameLength)).put(new byte[20]);
        dbf.put(field("ID", 'N', 10)).put(field("NAME", 'C', nameLength)).put((byte) 0x0d);
        for (int i = 0; i < n; i++) {
            shx.order(ByteOrder.BIG_ENDIAN).putInt(50 + 6 * i).putInt(2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(2).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
            String name = String.valueOf(assets.get(i).selectValue("name"));
            dbf.put((byte) ' ').put(String.format("%10s", assets.get(i).selectValue("@id")).getBytes(StandardCharsets.US_ASCII))
                    .put(String.format("%-" + nameLength + "." + nameLength + "s", name).getBytes(StandardCharsets.US_ASCII));
        }
        dbf.put((byte) 0x1a);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Object[] file : new Object[][] { { "assets.shp", shp }, { "assets.shx", shx }, { "assets.dbf", dbf } }) {
                zip.putNextEntry(new ZipEntry((String) file[0]));
                zip.write(((ByteBuffer) file[1]).array());
            }
        }
        call.outputs.add(new Object[] { "application/zip", bytes.toByteArray() });
        w.writeIntElement("count", n);
    }

    /** A .shp or .shx header (the file's length in 16-bit words, the shape type, an empty box). */
    private static ByteBuffer shapeHeader(int words, int shapeType, int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(9994).put(new byte[20]).putInt(words);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType).put(new byte[64]);
        return b;
    }

    /** A .dbf field descriptor. */
    private static byte[] field(String name, char type, int length) {
        byte[] f = new byte[32];
        put(f, 0, name);
        f[11] = (byte) type;
        f[16] = (byte) length;
        return f;
    }
}
