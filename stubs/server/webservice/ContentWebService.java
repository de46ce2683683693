/*
 * Stand-in for the demo web service that HttpHelper posts to (http://service.example/), which
 * can't be had here. A small working replacement on the JDK's HTTP server, answering from a
 * content folder:
 *   POST /demo-flo-ws/rws/extra-msg/feature-usage/  stores the posted report under reports/;
 *                                                   400 when the body isn't XML
 *   POST /demo-flo-ws2/rws/check-in/update/         a Deployment for each apk/<name>.apk whose id
 *                                                   (CRC32 of the file) differs from the apkId sent
 *   POST /demo-flo-ws2/rws/res/update/              a ResourceResult: a Video for each requested
 *                                                   locale with locale/<locale>.zip, and
 *                                                   <folder>URL/<folder>LastMod for each <folder>.zip
 *   GET  /<path>                                    the file at <path> in the content folder
 * Start: java stubs/server/webservice/ContentWebService.java <content folder> [port, default 80]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentWebService {
    private static final String[] FOLDERS = {"app", "music", "video", "photo", "DCIM"};
    private static final AtomicInteger reportCount = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
    }

    public static HttpServer start(File content, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(content, exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static void handle(File content, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(content, path).getCanonicalFile();
            if (!file.toPath().startsWith(content.getCanonicalFile().toPath()) || !file.isFile()) {
                reply(exchange, 404, "not found");
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            reply(exchange, 400, "body is not XML");
            return;
        }
        if (path.startsWith("/demo-flo-ws/rws/extra-msg/feature-usage")) {
            File reports = new File(content, "reports");
            reports.mkdirs();
            Files.write(new File(reports, System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".xml").toPath(), body);
            reply(exchange, 200, "<Result status=\"OK\"/>");
        } else if (path.startsWith("/demo-flo-ws2/rws/check-in/update")) {
            NodeList applications = request.getElementsByTagName("Application");
            String sentId = applications.getLength() > 0 ? ((Element) applications.item(0)).getAttribute("apkId") : "";
            StringBuilder answer = new StringBuilder("<DeploymentResult>");
            File[] apks = new File(content, "apk").listFiles((dir, name) -> name.endsWith(".apk"));
            for (File apk : apks == null ? new File[0] : apks) {
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(apk.toPath()));
                String id = Long.toString(crc.getValue());
                if (!id.equals(sentId)) {
                    answer.append("<Deployment featureURL=\"").append(base).append("apk/").append(apk.getName())
                            .append("\" featureId=\"").append(id)
                            .append("\" featureName=\"").append(apk.getName().replaceFirst("\\.apk$", "")).append("\"/>");
                }
            }
            reply(exchange, 200, answer.append("</DeploymentResult>").toString());
        } else if (path.startsWith("/demo-flo-ws2/rws/res/update")) {
            StringBuilder answer = new StringBuilder("<ResourceResult");
            for (String folder : FOLDERS) {
                File zip = new File(content, folder + ".zip");
                if (zip.isFile()) {
                    answer.append(' ').append(folder).append("URL=\"").append(base).append(zip.getName())
                            .append("\" ").append(folder).append("LastMod=\"").append(lastMod(zip)).append('"');
                }
            }
            answer.append('>');
            NodeList videos = request.getElementsByTagName("Video");
            for (int i = 0; i < videos.getLength(); i++) {
                String locale = ((Element) videos.item(i)).getAttribute("locale");
                File zip = new File(new File(content, "locale"), locale + ".zip");
                if (zip.isFile()) {
                    answer.append("<Video videoURL=\"").append(base).append("locale/").append(zip.getName())
                            .append("\" locale=\"").append(locale).append("\" lastMod=\"").append(lastMod(zip)).append("\"/>");
                }
            }
            reply(exchange, 200, answer.append("</ResourceResult>").toString());
        } else {
            reply(exchange, 404, "unknown service");
        }
    }

    private static String lastMod(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(file.lastModified()));
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
