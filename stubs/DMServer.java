// Stand-in, not the real servers: a small document store (under /dm) and report server (/report)
// for running and testing dmViewer on this machine. A token is a file's name in DIR.
// Start: java stubs/DMServer.java PORT DIR LOGIN PWD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DMServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("DMServer: http://localhost:" + args[0] + "/dm and /report, files of " + args[1]);
    }

    public static HttpServer start(int port, Path dir, String login, String pwd) throws IOException {
        HttpServer server= HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/dm/", exchange-> store(exchange, dir));
        server.createContext("/report", exchange-> report(exchange, dir, login, pwd));
        server.start();
        return server;
    }

    private static void store(HttpExchange exchange, Path dir) throws IOException {
        Map<String,String> query= query(exchange);
        String token= query.getOrDefault("token", "");
        Path file= dir.resolve(token);
        if( token.isEmpty() || !Files.isRegularFile(file) ) {
            answer(exchange, 404, "no such token");
            return;
        }
        switch( exchange.getRequestURI().getPath() ) {
            case "/dm/file":
                answer(exchange, 200, Files.readAllBytes(file));
                break;
            case "/dm/path":
                answer(exchange, 200, file.toAbsolutePath().toString());
                break;
            case "/dm/hash":
                try {
                    byte[] digest= MessageDigest.getInstance(query.get("algo")).digest(Files.readAllBytes(file));
                    answer(exchange, 200, Base64.getEncoder().encodeToString(digest));
                } catch (NoSuchAlgorithmException ex) {
                    answer(exchange, 400, "no such algorithm");
                }
                break;
            case "/dm/sign":
                Files.write(dir.resolve(token + ".sig"), exchange.getRequestBody().readAllBytes());
                answer(exchange, 200, "");
                break;
            case "/dm/stamp":
                Files.write(file, exchange.getRequestBody().readAllBytes());
                answer(exchange, 200, "");
                break;
            default:
                answer(exchange, 404, "no such call");
        }
    }

    private static void report(HttpExchange exchange, Path dir, String login, String pwd) throws IOException {
        String auth= "Basic " + Base64.getEncoder().encodeToString((login + ":" + pwd).getBytes(StandardCharsets.UTF_8));
        if( !auth.equals(exchange.getRequestHeaders().getFirst("Authorization")) ) {
            answer(exchange, 401, "wrong login");
            return;
        }
        Map<String,String> query= query(exchange);
        StringBuilder sb= new StringBuilder("report " + query.get("reportId") + ", node " + query.get("node") + "\n");
        try( Stream<Path> files= Files.list(dir) ) {
            files.sorted().forEach(f-> sb.append(f.getFileName()).append(' ').append(f.toFile().length()).append('\n'));
        }
        answer(exchange, 200, sb.toString());
    }

    private static Map<String,String> query(HttpExchange exchange){
        Map<String,String> query= new HashMap<>();
        String raw= exchange.getRequestURI().getRawQuery();
        for( String pair: raw==null? new String[0]: raw.split("&") ) {
            String[] kv= pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length>1? URLDecoder.decode(kv[1], StandardCharsets.UTF_8): "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        answer(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length==0? -1: bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
