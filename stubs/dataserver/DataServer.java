/*
 * Stand-in for the remote data server (outside code that no package registry serves). It answers
 * the service calls posted to /__mflux_svc__/ on 127.0.0.1, in the forms the project sends them:
 * the desktop's (Content-Type application/mflux, parts framed as arc.network.Network writes them,
 * answered with DIME records: the reply XML, then any outputs), the browser's (XML in, text/xml
 * out; a call's outputs are kept in its session, by id, for /mflux/output.mfjp) and the browser's
 * form (multipart/form-data: the request field, then the files as the inputs). Under /mflux/ it
 * serves the content of assets (content.mfjp), icons (icon.mfjp) and outputs (output.mfjp). It
 * keeps logon sessions for the users listed in <root>/users.xml:
 *
 *   <users><user domain="system" name="manager" password="secret"/></users>
 *
 * Start: java -cp dtiagent.jar dataserver.DataServer -port N -root DIR   (-port 0: a free port)
 */
package dataserver;

import arc.xml.XmlDoc;
import archive.ContentStream;
import archive.LimitedInputStream;
import archive.MessageReader;
import archive.PacketReader;
import archive.StreamList;
import archive.XmlElement;
import archive.XmlStringWriter;
import archive.XmlWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DataServer {

    /** The error class of a failed logon, as the clients map it. */
    static final String AUTHENTICATION_FAILURE = "arc.mf.authentication.Authentication$ExFailure";
    /** The error class of an unknown or closed session, as the clients map it. */
    static final String SESSION_INVALID = "arc.mf.server.Session$ExSessionInvalid";

    /** A service of the server: reads its arguments and writes the content of its result. */
    interface Service {
        void execute(Call call, XmlElement args, XmlWriter w) throws Exception;
    }

    /** An error reply: the server's error class and a message. */
    static class Fault extends Exception {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** A logged-on session, and the outputs of its browser calls by id. */
    static class Session {
        final long id;
        final String token;
        final String domain;
        final String user;
        final Map<Long, Object[]> outputs = new ConcurrentHashMap<>();

        Session(long id, String token, String domain, String user) {
            this.id = id;
            this.token = token;
            this.domain = domain;
            this.user = user;
        }
    }

    /**
     * One service call: its session (null for system.logon and http.authentication.attempt), the
     * attachments sent with it (read in order with next()), how many outputs the caller takes, and
     * the outputs it gives back, a media type and the bytes each.
     */
    static class Call {
        final Session session;
        final PacketReader inputs;
        final int wanted;
        final List<Object[]> outputs;
        HttpExchange exchange;
        String service;
        volatile boolean aborted;

        Call(Session session, PacketReader inputs, int wanted, List<Object[]> outputs) {
            this.session = session;
            this.inputs = inputs;
            this.wanted = wanted;
            this.outputs = outputs;
        }
    }

    /** How many outputs the call of a service element takes: the desktop's data-out-max, the browser's outputs. */
    private static int wanted(XmlElement se) throws Exception {
        String n = se.selectValue("@data-out-max") != null ? se.selectValue("@data-out-max") : se.selectValue("@outputs");
        return n == null ? 0 : Integer.parseInt(n);
    }

    private final File root;
    private final HttpServer http;
    /** The calls being answered, by session, generation and sequence, for system.session.task.abort. */
    private final Map<String, Call> running = new ConcurrentHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong sessionIds = new AtomicLong();
    private final AtomicLong jobIds = new AtomicLong();
    private final AtomicLong outputIds = new AtomicLong();
    private final AssetStore assets;
    private final SecureRandom random = new SecureRandom();

    public DataServer(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        services.put("system.logon", this::logon);
        services.put("system.logoff", (call, args, w) -> sessions.remove(call.session.token));
        services.put("server.ping", (call, args, w) -> { });
        services.put("system.session.task.abort", this::abort);
        services.put("service.execute", this::execute);
        services.put("server.io.job.create", this::createJob);
        services.put("server.io.write", this::write);
        services.put("server.io.write.finish", (call, args, w) -> job(args).length());
        services.put("system.session.task.describe", this::describeTask);
        services.put("server.log", this::log);
        services.put("http.context", this::httpContext);
        services.put("http.authentication.attempt", this::attemptHttpAuthentication);
        assets = new AssetStore(new File(root, "assets"));
        assets.register(services);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/__mflux_svc__", this::serve);
        http.createContext("/mflux/", this::download);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        File root = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-root")) {
                root = new File(args[++i]);
            } else {
                throw new IllegalArgumentException("Usage: DataServer -port N -root DIR");
            }
        }
        DataServer server = new DataServer(port, root);
        System.out.println("Data server stand-in on http://127.0.0.1:" + server.getPort() + "/__mflux_svc__/");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] reply;
            if (type != null && type.startsWith("application/mflux")) {
                // The request XML is the first part; every other part is one attachment.
                MessageReader parts = new MessageReader(ex.getRequestBody());
                String request = new String(parts.next().getStream().readAllBytes(), StandardCharsets.UTF_8);
                List<Object[]> outputs = new ArrayList<>();
                reply = dime(answer(request, parts, outputs, ex).getBytes(StandardCharsets.UTF_8), outputs);
                type = "application/dime";
            } else if (type != null && type.startsWith("multipart/form-data")) {
                StreamList files = new StreamList();
                String request = null;
                for (Object[] part : multipart(ex.getRequestBody().readAllBytes(), type)) {
                    if ("request".equals(part[0])) {
                        request = new String((byte[]) part[2], StandardCharsets.UTF_8);
                    } else {
                        byte[] data = (byte[]) part[2];
                        files.add(new ContentStream(1, (String) part[1], new LimitedInputStream(new java.io.ByteArrayInputStream(data), data.length)));
                    }
                }
                reply = answer(request, files, null, ex).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=UTF-8";
            } else {
                reply = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), null, null, ex)
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=UTF-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Connection", "keep-alive");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } finally {
            ex.close();
        }
    }

    private Service service(String name) throws Fault {
        Service service = services.get(name);
        if (service == null) {
            throw new Fault("arc.mf.server.Services$ExServiceNotFound", "Service not found: " + name);
        }
        return service;
    }

    /**
     * The arguments of a service element: its args element, or the element itself (as in
     * service.execute). The agent passes on an args element of its own inside args.
     */
    private static XmlElement argsOf(XmlElement se) {
        XmlElement args = se.findNode("args") == null ? se : se.findNode("args");
        List children = args.elements();
        if (children != null && children.size() == 1 && "args".equals(((XmlElement) children.get(0)).getName())) {
            args = (XmlElement) children.get(0);
        }
        return args;
    }

    /**
     * service.execute: runs each service element of args in turn, in the same call, and answers
     * reply/response for each; with reply "last", only the last one's response.
     */
    private void execute(Call call, XmlElement args, XmlWriter w) throws Exception {
        // Data sent ahead through server.io jobs is given to the services as their inputs.
        Collection tickets = args.selectNodes("input-ticket");
        PacketReader inputs = call.inputs;
        if (tickets != null) {
            inputs = new StreamList();
            for (Object ticket : tickets) {
                File data = job((String) ticket);
                String type = Files.readString(new File(data.getPath() + ".type").toPath());
                ((StreamList) inputs).add(new ContentStream(1, type, new LimitedInputStream(new FileInputStream(data), data.length())));
            }
        }
        boolean last = "last".equals(args.selectValue("reply"));
        List services = args.getChildrenByName("service") == null ? List.of() : new ArrayList<>(args.getChildrenByName("service"));
        for (int i = 0; i < services.size(); i++) {
            XmlElement se = (XmlElement) services.get(i);
            XmlStringWriter result = new XmlStringWriter();
            Call inner = new Call(call.session, inputs, wanted(se), call.outputs);
            inner.exchange = call.exchange;
            service(se.selectValue("@name")).execute(inner, argsOf(se), result);
            if (!last) {
                w.startElement("reply", new String[] { "service", se.selectValue("@name") });
            }
            if (!last || i == services.size() - 1) {
                w.startElement("response");
                w.writeRaw(result.getResult());
                w.endElement();
            }
            if (!last) {
                w.endElement();
            }
        }
    }

    /**
     * The response document for a request document. A desktop call's outputs are added to outputs
     * and described in the reply; a browser call's (outputs null) are kept in its session, their
     * ids in the result. The browser wraps a call made in a session in service.execute, with the
     * call as args/service; the desktop puts the session on the service element and the
     * arguments in its args element.
     */
    private String answer(String requestXml, PacketReader inputs, List<Object[]> outputs, HttpExchange exchange) {
        XmlStringWriter w = new XmlStringWriter();
        w.startElement("response");
        String key = null;
        try {
            XmlElement se = new XmlDoc().parse(requestXml).findNode("service");
            String token = se.selectValue("@session");
            key = token + ":" + se.selectValue("@sgen") + ":" + se.selectValue("@seq");
            String name = se.selectValue("@name");
            Service service = service(name);
            Session session = null;
            if (!name.equals("system.logon") && !name.equals("http.authentication.attempt")) {
                session = token == null ? null : sessions.get(token);
                if (session == null) {
                    throw new Fault(SESSION_INVALID, "The session is not valid: " + token);
                }
            }
            Call call = new Call(session, inputs, wanted(se), new ArrayList<>());
            call.exchange = exchange;
            call.service = name;
            running.put(key, call);
            XmlStringWriter result = new XmlStringWriter();
            try {
                service.execute(call, argsOf(se), result);
            } finally {
                // What the service left of the attachments is read, so the call can be aborted
                // while they arrive.
                if (inputs != null) {
                    inputs.close();
                }
            }
            if (call.aborted) {
                throw new Fault("arc.utils.Task$ExAborted", "The call was aborted");
            }
            w.startElement("reply", new String[] { "type", "result" });
            w.startElement("result");
            w.writeRaw(result.getResult());
            if (outputs == null && !call.outputs.isEmpty()) {
                w.startElement("outputs");
                for (Object[] output : call.outputs) {
                    long id = outputIds.incrementAndGet();
                    session.outputs.put(id, output);
                    w.writeLongElement("id", id);
                }
                w.endElement();
            }
            w.endElement();
            for (Object[] output : outputs == null ? List.<Object[]>of() : call.outputs) {
                w.startElement("attachment");
                w.writeLongElement("size", ((byte[]) output[1]).length);
                w.endElement();
                outputs.add(output);
            }
        } catch (Throwable t) {
            StringWriter stack = new StringWriter();
            t.printStackTrace(new PrintWriter(stack));
            w.startElement("reply", new String[] { "type", "error" });
            w.writeElement("error", t instanceof Fault ? ((Fault) t).type : t.getClass().getName());
            w.writeElement("message", String.valueOf(t.getMessage()));
            w.writeElement("stack", stack.toString());
        }
        if (key != null) {
            running.remove(key);
        }
        w.endElement();
        w.endElement();
        return w.getResult();
    }

    /** The data file of the server.io job with the given ticket. */
    private File job(String ticket) throws Fault {
        File data = new File(new File(root, "io"), String.valueOf(Long.parseLong(ticket)));
        if (!data.isFile()) {
            throw new Fault("arc.mf.server.io.Job$ExNotFound", "No transfer job " + ticket);
        }
        return data;
    }

    private File job(XmlElement args) throws Exception {
        return job(args.selectValue("ticket"));
    }

    /** server.io.job.create: a job that data is written to, for a later service's input. */
    private void createJob(Call call, XmlElement args, XmlWriter w) throws Exception {
        File io = new File(root, "io");
        io.mkdirs();
        long ticket = jobIds.incrementAndGet();
        new File(io, String.valueOf(ticket)).createNewFile();
        String type = args.selectValue("type");
        Files.writeString(new File(io, ticket + ".type").toPath(), type == null ? "application/octet-stream" : type);
        w.writeLongElement("ticket", ticket);
    }

    /** server.io.write: the call's attachment written into the job at the offset given. */
    private void write(Call call, XmlElement args, XmlWriter w) throws Exception {
        try (RandomAccessFile data = new RandomAccessFile(job(args), "rw")) {
            data.seek(args.selectLong("offset"));
            data.write(call.inputs.next().getStream().readAllBytes());
        }
    }

    /** The session of a /mflux/ request's _skey, or null. */
    private Session sessionOf(Map<String, String> query) {
        String key = query.get("_skey");
        return key == null ? null : sessions.get(key);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                query.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * GET /mflux/output.mfjp (an output of the session's, by id), content.mfjp (an asset's
     * content, inline or as an attachment) and icon.mfjp (a PNG of the size asked, with the
     * content's extension); each needs the session's key (_skey).
     */
    private void download(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = query(ex);
            Session session = sessionOf(query);
            String path = ex.getRequestURI().getPath();
            byte[] body;
            String type;
            if (session == null) {
                body = "The session is not valid".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(403, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            if (path.endsWith("/output.mfjp")) {
                Object[] output = session.outputs.get(Long.parseLong(query.get("id")));
                type = output == null ? null : (String) output[0];
                body = output == null ? null : (byte[]) output[1];
            } else {
                Object[] content = assets.content(query.get("id"));
                type = content == null ? null : (String) content[0];
                body = content == null ? null : (byte[]) content[1];
                if (body != null && path.endsWith("/icon.mfjp")) {
                    body = assets.icon((String) content[2], Integer.parseInt(query.getOrDefault("size", "32")));
                    type = "image/png";
                } else if (body != null) {
                    ex.getResponseHeaders().set("Content-Disposition", query.getOrDefault("disposition", "attachment"));
                }
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** The parts of a multipart/form-data body: name, content type and bytes each. */
    private static List<Object[]> multipart(byte[] body, String contentType) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        List<Object[]> parts = new ArrayList<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type: *([^\r\n]*)").matcher(headers);
            parts.add(new Object[] { name.find() ? name.group(1) : null, type.find() ? type.group(1) : "application/octet-stream",
                    Arrays.copyOfRange(body, headersEnd + 4, next - 2) });
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    /** system.session.task.describe: the call of the session being answered, if any. */
    private void describeTask(Call call, XmlElement args, XmlWriter w) throws Exception {
        Call c = running.get(call.session.token + ":" + args.selectValue("id/@gen") + ":" + args.selectValue("id"));
        if (c != null) {
            w.startElement("task", new String[] { "id", args.selectValue("id"), "type", c.service });
            w.writeElement("state", c.aborted ? "aborting" : "executing");
            w.endElement();
        }
    }

    /** server.log: a line in <root>/logs/server.log. */
    private void log(Call call, XmlElement args, XmlWriter w) throws Exception {
        File logs = new File(root, "logs");
        logs.mkdirs();
        String line = new java.util.Date() + " " + args.selectValue("app") + " " + args.selectValue("event") + " "
                + call.session.domain + ":" + call.session.user + ": " + args.selectValue("msg") + "\n";
        Files.write(new File(logs, "server.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** http.context: what the server knows of the HTTP request and its session. */
    private void httpContext(Call call, XmlElement args, XmlWriter w) {
        w.writeElement("host", call.exchange.getRequestHeaders().getFirst("Host"));
        w.writeElement("client", call.exchange.getRemoteAddress().getAddress().getHostAddress());
        w.writeElement("user-agent", call.exchange.getRequestHeaders().getFirst("User-Agent"));
        w.writeElement("domain", call.session.domain);
        w.writeElement("user", call.session.user);
    }

    /**
     * http.authentication.attempt: a session for the user named in the request's HTTP Basic
     * credentials (user@domain:password), when they are right.
     */
    private void attemptHttpAuthentication(Call call, XmlElement args, XmlWriter w) throws Exception {
        String authorization = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(java.util.Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            int at = credentials[0].lastIndexOf('@');
            if (credentials.length == 2 && at > 0) {
                String user = credentials[0].substring(0, at);
                String domain = credentials[0].substring(at + 1);
                Session s = open(domain, user, credentials[1]);
                if (s != null) {
                    w.writeBooleanElement("authenticated", true);
                    w.writeElement("session", s.token);
                    w.writeElement("domain", domain);
                    w.writeElement("user", user);
                    return;
                }
            }
        }
        w.writeBooleanElement("authenticated", false);
    }

    /** system.session.task.abort: aborts a call of the session that is still being answered. */
    private void abort(Call call, XmlElement args, XmlWriter w) throws Exception {
        Call c = running.get(call.session.token + ":" + args.selectValue("id/@gen") + ":" + args.selectValue("id"));
        if (c != null) {
            c.aborted = true;
        }
        w.writeElement("status", c == null ? "task-not-found" : "aborted");
    }

    /** system.logon: a session for a user listed in <root>/users.xml with that password. */
    private void logon(Call call, XmlElement args, XmlWriter w) throws Exception {
        String domain = args.selectValue("domain");
        String user = args.selectValue("user");
        Session s = open(domain, user, args.selectValue("password"));
        if (s == null) {
            throw new Fault(AUTHENTICATION_FAILURE, "Authentication failure for " + domain + ":" + user);
        }
        w.writeElement("session", new String[] { "id", String.valueOf(s.id), "timeout", "600" }, s.token);
        w.startElement("user");
        w.writeElement("domain", domain);
        w.writeElement("name", user);
        w.endElement();
    }

    /** A new session for the user, or null when <root>/users.xml lists no such user with that password. */
    private Session open(String domain, String user, String password) throws Exception {
        File users = new File(root, "users.xml");
        if (!users.isFile()) {
            return null;
        }
        String xml = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        for (Object o : new XmlDoc().parse(xml).elements()) {
            XmlElement u = (XmlElement) o;
            if (u.selectValue("@domain").equals(domain) && u.selectValue("@name").equals(user)
                    && u.selectValue("@password").equals(password)) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                Session s = new Session(sessionIds.incrementAndGet(), token.toString(), domain, user);
                sessions.put(s.token, s);
                return s;
            }
        }
        return null;
    }

    /**
     * The reply XML, then each output, as a DIME message of a record each, as
     * arc.message.DimeRecord reads them: version and flags, TYPE_T, the lengths of options, id,
     * type and data, then type and data, each padded to four bytes.
     */
    static byte[] dime(byte[] xml, List<Object[]> outputs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Object[]> records = new ArrayList<>();
        records.add(new Object[] { "text/xml", xml });
        records.addAll(outputs);
        for (int i = 0; i < records.size(); i++) {
            byte[] type = ((String) records.get(i)[0]).getBytes(StandardCharsets.UTF_8);
            byte[] data = (byte[]) records.get(i)[1];
            out.writeByte((1 << 3) | (i == 0 ? 0x04 : 0) | (i == records.size() - 1 ? 0x02 : 0));
            out.writeByte(1 << 4);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(type.length);
            out.writeLong(data.length);
            out.write(type);
            out.write(new byte[(4 - type.length % 4) % 4]);
            out.write(data);
            out.write(new byte[(4 - data.length % 4) % 4]);
        }
        return bytes.toByteArray();
    }
}
