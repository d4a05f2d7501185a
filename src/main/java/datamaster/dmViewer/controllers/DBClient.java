/*
 * Static wrappers over one HttpClient for the file store's /file, /path, /hash, /sign and /stamp
 * calls. Each request URI is the base url, then the endpoint, then the URL-encoded token, then an
 * extra query string that is either empty or starts with "&". send turns any status other than 200
 * into an IOException and returns the body; tokenSign checks statuses itself and reports overall
 * acceptance instead. Downloads land under WEB-INF/upload of the webapp root, so Application must
 * already hold its servlet context.
 */
package datamaster.dmViewer.controllers;

import datamaster.utils.DMUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

// HTTP-клиент файлового хранилища
public class DBClient {

    /**
     * Built once and reused by every request of this class.
     */
    private static final HttpClient client= HttpClient.newHttpClient();

    // файл по токену - в папку загрузки под именем codeName
    public static void tokenFile(String token, String url, String codeName, boolean isStamp) throws IOException, InterruptedException {
        byte[] bytes= send(HttpRequest.newBuilder(uri(url, "/file", token, "&stamp=" + (isStamp? "1": "0"))).build());
        // Commons IO creates missing parent folders and overwrites an existing file of the same
        // codeName.
        FileUtils.writeByteArrayToFile(new File(Application.realPath() + "/WEB-INF/upload/" + codeName), bytes);
    }

    // абсолютный путь файла по токену
    public static String tokenPath(String token, String url) throws IOException, InterruptedException {
        // The store's answer body is decoded as UTF-8 into the path string.
        return DMUtils.toStr(send(HttpRequest.newBuilder(uri(url, "/path", token, "")).build()));
    }

    // хеши файлов по алгоритму algo
    public static List<String> tokenHashes(List<String> tokens, String algo, String url) throws IOException, InterruptedException {
        List<String> hashes= new ArrayList<>();
        // One request per token, in order, so hashes.get(i) belongs to tokens.get(i); the first
        // failed request throws and the hashes gathered so far are lost, and empty tokens give an
        // empty list.
        for( String token: tokens )
            hashes.add(DMUtils.toStr(send(HttpRequest.newBuilder(uri(url, "/hash", token, "&algo=" + encode(algo))).build())));
        return hashes;
    }

    // подписи sig к файлам tokens: true - если все приняты
    public static boolean tokenSign(List<String> tokens, List<String> sig, String url) throws IOException, InterruptedException {
        boolean success= true;
        // The loop runs over tokens.size(), so sig needs at least as many items as tokens.
        for( int i=0; i<tokens.size(); i++ ) {
            HttpRequest request= HttpRequest.newBuilder(uri(url, "/sign", tokens.get(i), ""))
                    .POST(HttpRequest.BodyPublishers.ofString(sig.get(i))).build();
            // &= keeps the loop going after a rejection, so every signature is still sent; the
            // result is false if any status was not 200, and true for empty lists, while network
            // errors still throw.
            success&= client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()==200;
        }
        return success;
    }

    // проштампованный PDF - на место файла
    public static void tokenStamp(String token, String url, byte[] bytes, boolean qr) throws IOException, InterruptedException {
        // The answer body is ignored, but a status other than 200 still throws through send.
        send(HttpRequest.newBuilder(uri(url, "/stamp", token, "&qr=" + (qr? "1": "0")))
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build());
    }

    private static byte[] send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<byte[]> response= client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if( response.statusCode()!=200 )
            throw new IOException(request.uri() + " answered " + response.statusCode());
        return response.body();
    }

    private static URI uri(String url, String path, String token, String query){
        return URI.create(url + path + "?token=" + encode(token) + query);
    }

    private static String encode(String value){
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
