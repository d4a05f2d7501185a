/*
 * Runs the whole viewer in this JVM on a random port, with a DMServer store serving a temporary
 * folder, and drives it over plain HTTP and WebSocket the way a browser would. Each test covers
 * one group of endpoints: PDF viewing, stamping, signing and comparing, pictures, media ranges,
 * topic messages and reports. The store folder and the webapp's upload folder are shared by all
 * tests, so each test uses its own file names where it writes. A client made by client() keeps
 * cookies and acts as one browser session, and a fresh client is a new session.
 */
import com.sun.net.httpserver.HttpServer;

import datamaster.dmViewer.controllers.Application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

// the viewer on a random port against the stand-in store (stubs/DMServer.java) started in-process
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DMVControllerTest {

    /**
     * Servlet containers parse a request body into parameters only for this content type, so
     * signData and sendWS bodies carry it.
     */
    private static final String FORM= "application/x-www-form-urlencoded";

    private static Path store;
    private static HttpServer server;
    private static String storeUrl;
    /**
     * Filled with bytes 0 to 99, so any slice holds its own offsets and a range answer can be
     * checked against Arrays.copyOfRange.
     */
    private static final byte[] media= new byte[100];

    @LocalServerPort
    private int port;

    @Autowired
    private ServletWebServerApplicationContext context;

    @BeforeAll
    static void startStore(@TempDir Path dir) throws IOException {
        store= dir;
        // Port 0 lets the system pick a free port, read back from the server's address for
        // storeUrl; user and secret must match the login used in the report test.
        server= DMServer.start(0, dir, "user", "secret");
        storeUrl= "http://localhost:" + server.getAddress().getPort();
        // a.pdf, pic.png (30 by 20 pixels), pic.svg and clip.mp3 are read by several tests and are
        // never rewritten.
        pdf(dir.resolve("a.pdf"), 1);
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("pic.png").toFile());
        Files.writeString(dir.resolve("pic.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'/>");
        for( int i=0; i<media.length; i++ ) media[i]= (byte) i;
        Files.write(dir.resolve("clip.mp3"), media);
    }

    @AfterAll
    static void stopStore(){
        // Zero means the server does not wait for exchanges still running.
        server.stop(0);
    }

    @Test
    void pdfFetchesOnceAndFileServesOnlyTheSessionsNames() throws Exception {
        // A file of its own, because it is deleted below.
        pdf(store.resolve("once.pdf"), 1);
        byte[] bytes= Files.readAllBytes(store.resolve("once.pdf"));
        HttpClient client= client();
        // The config text holds the store's base url and, after "==", the name the viewer saves
        // the file under; it travels as URL-safe base64.
        String query= "/pdf?token=once.pdf&config=" + config("#" + storeUrl + "/dm==view_once.pdf");
        String page= get(client, query);
        assertTrue(page.contains("<iframe src=\"file?name=view_once.pdf&sid="), page);
        // Once the source is deleted, the store would answer 404 to any new fetch, so the second
        // page proves the session reuses its copy.
        Files.delete(store.resolve("once.pdf"));
        assertTrue(get(client, query).contains("file?name=view_once.pdf&sid="), "the session's file is not fetched again");

        // The same client sends the session cookie, so no sid is needed.
        assertArrayEquals(bytes, call(client, request("/file?name=view_once.pdf")).body());
        // Serving must close the file after reading it.
        assertFalse(isOpen(Path.of(Application.realPath(), "WEB-INF/upload/view_once.pdf")));
        // Takes the hex digits after "&sid=" in the page, Tomcat's session id.
        String sid= page.replaceAll("(?s).*&sid=([0-9A-F]+).*", "$1");
        // A fresh client has no cookie, so only the sid opens the file.
        assertArrayEquals(bytes, call(client(), request("/file?name=view_once.pdf&sid=" + sid)).body());
        // With neither cookie nor sid the answer body is empty.
        assertEquals("", get(client(), "/file?name=view_once.pdf"));

        // Reaches into the embedded Tomcat: the host's first child is this webapp, and its manager
        // ends the session directly.
        Context webapp= (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        webapp.getManager().findSession(sid).expire();
        assertEquals("", get(client(), "/file?name=view_once.pdf&sid=" + sid), "the sid of an ended session grants nothing");
    }

    @Test
    void pdfStampShowsTheStampAndSavePdfSendsTheBodyToTheStore() throws Exception {
        // A file of its own, because savePDF overwrites it in the store.
        pdf(store.resolve("stamp.pdf"), 1);
        HttpClient client= client();
        String query= "/pdfStamp?token=stamp.pdf&config=" + config("#" + storeUrl + "/dm==stamp.pdf") + "&stamp=";
        // The stamp text is URL-encoded because of the Cyrillic letters and the newline, and each
        // line is expected as its own SVG text element.
        String page= get(client, query + URLEncoder.encode("Принято\nИванов", StandardCharsets.UTF_8));
        assertTrue(page.contains(">Принято</text>") && page.contains(">Иванов</text>"), page);
        // A stamp starting with "QR" is expected to render as SVG paths of class black.
        assertTrue(get(client, query + "QRhello").contains("<path class='black'"));

        byte[] stamped= "%PDF-1.4 stamped".getBytes(StandardCharsets.UTF_8);
        // savePDF takes only the body; the target file comes from the earlier pdfStamp call in the
        // same session.
        assertEquals("success", text(call(client, request("/savePDF").POST(HttpRequest.BodyPublishers.ofByteArray(stamped)))));
        assertArrayEquals(stamped, Files.readAllBytes(store.resolve("stamp.pdf")));
    }

    @Test
    void pdfSignShowsTheDocumentWithTheSignatureStamp() throws Exception {
        String page= get(client(), "/pdfSign?token=a.pdf&config=" + config("#" + storeUrl + "/dm==sign_a.pdf"));
        assertTrue(page.contains("ДОКУМЕНТ ПОДПИСАН") && page.contains("file?name=sign_a.pdf&sid="), page);
    }

    @Test
    void signHashesAndSignaturesGoThroughTheStore() throws Exception {
        HttpClient client= client();
        // Two tokens joined by "=" in one token parameter, and the page is expected to list them
        // both.
        assertTrue(get(client, "/sign?token=a.pdf=pic.png&config=" + config("#" + storeUrl + "/dm")).contains("[a.pdf, pic.png]"));
        // Expects standard base64 SHA-256 digests in token order joined by "=", computed here from
        // the same files.
        assertEquals(sha256("a.pdf") + "=" + sha256("pic.png"), get(client, "/signHash?algo=SHA-256"));

        // sig%5B%5D is sig[] encoded; one signature for two tokens must be refused.
        assertEquals("При подписании возникли ошибки. Обратитесь в Службу поддержки",
                text(call(client, request("/signData").header("Content-Type", FORM).POST(HttpRequest.BodyPublishers.ofString("sig%5B%5D=one")))));
        // No .sig file means the mismatch is caught before any signature reaches the store.
        assertFalse(Files.exists(store.resolve("a.pdf.sig")));
        assertEquals("Электронная подпись помещена в файловое хранилище",
                text(call(client, request("/signData").header("Content-Type", FORM).POST(HttpRequest.BodyPublishers.ofString("sig%5B%5D=one&sig%5B%5D=two")))));
        // The store keeps each signature beside its file as token + ".sig".
        assertEquals("one", Files.readString(store.resolve("a.pdf.sig")));
        assertEquals("two", Files.readString(store.resolve("pic.png.sig")));
    }

    @Test
    void pdfCompareComparesWholeFilesOrOnePageOfEach() throws Exception {
        // pdfCompare reads straight from the upload folder, so the files go there and the config's
        // first field is not a store url; the folder may not exist yet.
        Path upload= Files.createDirectories(Path.of(Application.realPath(), "WEB-INF/upload"));
        pdf(upload.resolve("c1.pdf"), 1);
        pdf(upload.resolve("c2.pdf"), 2);
        HttpClient client= client();
        // A 1-page and a 2-page PDF are expected to give a 2-page comparison.
        String page= get(client, "/pdfCompare?config=" + config("#x==c1.pdf==c2.pdf"));
        assertTrue(page.contains("file?name=compare_c1_c2.pdf&sid="), page);
        assertEquals(2, pages(call(client, request("/file?name=compare_c1_c2.pdf")).body()));

        get(client, "/pdfCompare?config=" + config("#x==c1.pdf==c2.pdf==1==2"));
        // With "==1==2" added, page 1 of c1 and page 2 of c2 are compared, giving one page, and
        // the page cut from c2 is kept as p2c2.pdf.
        assertEquals(1, pages(call(client, request("/file?name=compare_c1_c2.pdf")).body()));
        assertTrue(Files.exists(upload.resolve("p2c2.pdf")));
    }

    @Test
    void imgShowsThePictureAtItsSizeAndImgCopyCutsAnArea() throws Exception {
        String page= get(client(), "/img?token=pic.png&config=" + config("#" + storeUrl + "/dm==view_pic.png"));
        // The page must carry the PNG's own size, 30 by 20.
        assertTrue(page.contains("width=\"30\" height=\"20\""), page);
        // mode 2: scaled by the width, 30 px shown as 15
        byte[] png= call(client(), request("/imgCopy?init=1:6:2:4:2:15:view_pic.png")).body();
        // The returned PNG is decoded to check the size of the cut area.
        BufferedImage area= ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(10, area.getWidth());
        assertEquals(4, area.getHeight());
    }

    @Test
    void svgShowsTheSvgFile() throws Exception {
        HttpClient client= client();
        assertTrue(get(client, "/svg?token=pic.svg&config=" + config("#" + storeUrl + "/dm==view_pic.svg")).contains("file?name=view_pic.svg&sid="));
        // The SVG comes back exactly as stored.
        assertEquals(Files.readString(store.resolve("pic.svg")), get(client, "/file?name=view_pic.svg"));
    }

    @Test
    void fileNewServesTheUploadFolderOnly() throws Exception {
        // Written straight into the upload folder, because fileNew serves that folder without a
        // session or the store.
        Files.writeString(Files.createDirectories(Path.of(Application.realPath(), "WEB-INF/upload")).resolve("new.txt"), "new");
        assertEquals("new", get(client(), "/fileNew?name=new.txt"));
        assertFalse(isOpen(Path.of(Application.realPath(), "WEB-INF/upload/new.txt")));
        // A name with ".." must not reach files outside the upload folder, so the answer is empty.
        assertEquals("", get(client(), "/fileNew?name=../views/img.jsp"));
    }

    @Test
    void mediaAnswersARangeWith206() throws Exception {
        // Range bytes=10-19 is inclusive: 19-10+1 = 10 bytes out of 100, hence "bytes 10-19/100"
        // and media[10..19].
        HttpResponse<byte[]> response= call(client(), request("/media?token=clip.mp3&config=" + config("#" + storeUrl + "/dm")).header("Range", "bytes=10-19"));
        assertEquals(206, response.statusCode());
        assertEquals("bytes 10-19/100", response.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(media, 10, 20), response.body());
    }

    @Test
    void sendWSReachesTheClientsOfItsTopicOnly() throws Exception {
        BlockingQueue<String> topicA= new LinkedBlockingQueue<>();
        BlockingQueue<String> topicB= new LinkedBlockingQueue<>();
        connect("a", topicA);
        connect("b", topicB);
        // join only waits for the handshake, so the pause gives the server time to add both
        // sessions to their topics.
        Thread.sleep(500);

        assertEquals("ok", text(call(client(), request("/sendWS?topic=a").header("Content-Type", FORM).POST(HttpRequest.BodyPublishers.ofString("hello")))));
        assertEquals("hello", topicA.poll(5, TimeUnit.SECONDS));
        // Topic b must stay empty for 500 ms while a gets the message.
        assertNull(topicB.poll(500, TimeUnit.MILLISECONDS));
        // A request without a topic is answered "error".
        assertEquals("error", text(call(client(), request("/sendWS").POST(HttpRequest.BodyPublishers.ofString("hello")))));
    }

    @Test
    void reportOraculSavesTheReportOnlyForTheRightLogin() throws Exception {
        Path upload= Path.of(Application.realPath(), "WEB-INF/upload");
        // The upload folder outlives the temporary store folder, so results of earlier runs are
        // removed first.
        Files.deleteIfExists(upload.resolve("report_3_7"));
        Files.deleteIfExists(upload.resolve("report_3_8"));
        String url= storeUrl + "/report";
        // The call answers at once and the report runs afterwards, so the wrong password shows
        // only as a missing report_3_8.
        assertEquals("reportOracul at " + url + " started", get(client(), "/reportOracul?url=" + url + "&node=8&reportId=3&login=user&pwd=wrong"));
        get(client(), "/reportOracul?url=" + url + "&node=7&reportId=3&login=user&pwd=secret");

        String report= "";
        // Polls up to 50 times, 100 ms apart (5 s), until the report is written; fileNew answers
        // "" before then.
        for( int i=0; i<50 && !report.contains("clip.mp3 100"); i++ ) {
            Thread.sleep(100);
            report= get(client(), "/fileNew?name=report_3_7");
        }
        // The store's report lists each of its files with its size, and clip.mp3 has 100 bytes.
        assertTrue(report.startsWith("report 3, node 7") && report.contains("clip.mp3 100"), report);
        assertFalse(Files.exists(upload.resolve("report_3_8")));
    }

    private HttpClient client(){
        // Each client gets its own CookieManager, so no two clients share a session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private HttpRequest.Builder request(String path){
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    private HttpResponse<byte[]> call(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private String get(HttpClient client, String path) throws Exception {
        return text(call(client, request(path)));
    }

    private static String text(HttpResponse<byte[]> response){
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private void connect(String topic, BlockingQueue<String> messages){
        // The JDK WebSocket delivers one more message for each request(1), so the listener asks
        // for the next after queueing each text; join waits for the handshake.
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/ws?topic=" + topic), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last){
                messages.add(data.toString());
                webSocket.request(1);
                return null;
            }
        }).join();
    }

    // the viewer runs in this JVM: does it still hold the file open?
    private static boolean isOpen(Path file) throws IOException {
        // Linux only: /proc/self/fd lists this process's open descriptors as links, which
        // getCanonicalFile resolves to the opened files; toRealPath throws if the file is missing.
        File real= file.toRealPath().toFile();
        for( File fd: new File("/proc/self/fd").listFiles() )
            if( real.equals(fd.getCanonicalFile()) ) return true;
        return false;
    }

    private static String config(String text){
        // URL-safe base64 with padding; "ab" gives "YWI=".
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String token) throws Exception {
        // Standard base64, the same encoding the store's /dm/hash answers with.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(store.resolve(token))));
    }

    private static void pdf(Path file, int pages) throws IOException {
        try( PDDocument document= new PDDocument() ) {
            // PDFBox's PDPage() is a blank page of its default size.
            for( int i=0; i<pages; i++ ) document.addPage(new PDPage());
            document.save(file.toFile());
        }
    }

    private static int pages(byte[] pdf) throws IOException {
        try( PDDocument document= Loader.loadPDF(pdf) ) {
            return document.getNumberOfPages();
        }
    }
}
