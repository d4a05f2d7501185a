/*
 * Fetches a report over HTTP with Basic authentication, passing node and reportId as query
 * parameters, and writes the body into the upload folder. Every failure, whether a status other
 * than 200 or any exception, is only logged, so the caller gets no signal and no file appears.
 */
package datamaster.dmViewer.reports;

import datamaster.dmViewer.controllers.Application;
import datamaster.utils.DMUtils;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

// отчет сервера отчетов - в папку загрузки как report_<reportId>_<node>
public class ReportsOracul {

    public static void report(String url, long node, int reportId, String login, String pwd){
        try {
            // The credentials are base64 of "login:pwd" in UTF-8; user and secret give
            // dXNlcjpzZWNyZXQ=.
            String auth= Base64.getEncoder().encodeToString((login + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            HttpRequest request= HttpRequest.newBuilder(URI.create(url + "?node=" + node + "&reportId=" + reportId))
                    .header("Authorization", "Basic " + auth).build();
            // A new HttpClient is built on each call.
            HttpResponse<byte[]> response= HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
            if( response.statusCode()!=200 ) {
                DMUtils.toLog("ReportsOracul.report", url + " answered " + response.statusCode());
                return;
            }
            // A later report with the same reportId and node overwrites the earlier file.
            FileUtils.writeByteArrayToFile(new File(Application.realPath() + "/WEB-INF/upload/report_" + reportId + "_" + node), response.body());
        } catch (Exception ex) {
            DMUtils.toLog("ReportsOracul.report", ex);
        }
    }
}
