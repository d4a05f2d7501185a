/*
 * Streams a file from disk into a servlet response, either whole or as one byte range taken from
 * the Range header. process checks that the file exists, then works out start and end, sets the
 * status, Content-Range, content type and length, and copies just that slice. Each instance holds
 * one request and response, so it serves a single request.
 */
package datamaster.dmViewer.controllers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

// отдача медиафайла, целиком или диапазоном Range: bytes=a-b
public class MediaSender {

    /**
     * Only one range of the form "bytes=a-" or "bytes=a-b" matches; suffix ranges such as
     * bytes=-500 and lists of ranges fail, and then the whole file goes out with status 200.
     */
    private static final Pattern RANGE= Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File file;
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    private MediaSender(String path, HttpServletRequest request, HttpServletResponse response){
        this.file= new File(path);
        this.request= request;
        this.response= response;
    }

    public static MediaSender of(String path, HttpServletRequest request, HttpServletResponse response){
        return new MediaSender(path, request, response);
    }

    public void process() throws IOException {
        if( !file.isFile() ) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        long length= file.length();
        long start= 0;
        // Without a usable Range header, start and end cover the whole file, from 0 to length-1.
        long end= length-1;

        String range= request.getHeader("Range");
        Matcher matcher= range==null? null: RANGE.matcher(range);
        if( matcher!=null && matcher.matches() ) {
            start= Long.parseLong(matcher.group(1));
            // An open end stays at the last byte and a larger end is cut to it; with length 100,
            // bytes=10-500 gives "bytes 10-99/100" and 90 bytes.
            if( !matcher.group(2).isEmpty() )
                end= Math.min(end, Long.parseLong(matcher.group(2)));
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }

        // A name whose type the container does not know is sent as application/octet-stream.
        String contentType= request.getServletContext().getMimeType(file.getName());
        response.setContentType(contentType==null? "application/octet-stream": contentType);
        response.setContentLengthLong(end-start+1);
        try( InputStream in= Files.newInputStream(file.toPath()) ) {
            // copyLarge skips the first start bytes and then copies exactly end-start+1 bytes,
            // matching the Content-Length set above.
            IOUtils.copyLarge(in, response.getOutputStream(), start, end-start+1);
        }
    }
}
