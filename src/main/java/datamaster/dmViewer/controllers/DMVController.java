/*
 * A Spring MVC controller for a document viewer. It fetches files by token into the WEB-INF/upload
 * directory, renders viewer, image, SVG, stamp and signing pages, streams stored files back, crops
 * image regions, compares two PDFs, and relays signatures, stamped PDFs, media and WebSocket
 * messages. mainParams decodes the request's token and config into a uri and a file code.
 * initImgPdf then downloads through DBClient and records the code both in the session attribute
 * "codeNames" and in the static map keyed by session id, and /file serves only codes found there.
 * The signing and stamping endpoints read session attributes that earlier page requests must have
 * set: pdfSign or sign before signHash and signData, and pdfStamp before savePDF.
 */
package datamaster.dmViewer.controllers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import datamaster.dmViewer.reports.ReportsOracul;
import datamaster.dmViewer.websockets.WSSender;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import de.redsix.pdfcompare.CompareResultImpl;
import de.redsix.pdfcompare.CompareResultWithPageOverflow;
import de.redsix.pdfcompare.PdfComparator;
import de.redsix.pdfcompare.env.SimpleEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The controller also acts as an HttpSessionListener, so that when the container reports a
 * session's end, its cached set of file codes is dropped from the static map.
 */
@Controller
public class DMVController implements HttpSessionListener {

    // закешируем коды файлов по id сессии для пытающихся их прочитать сессий
    private static final Map<String,Set<String>> mpSessionCodes= Collections.synchronizedMap(new HashMap<>());

    /**
     * The map holds the same Set instance as the session's "codeNames" attribute, so removing the
     * entry here is the only thing that releases it from the static map.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent se){
        mpSessionCodes.remove(se.getSession().getId());
    }

    /**
     * Works like /pdf, but with isStamp true, so the token and uri are stored as stampToken and
     * stampUrl for a later POST to /savePDF.
     */
    @RequestMapping(value = "/pdfStamp", method = RequestMethod.GET)
    public String pdfStamp(ModelMap modelMap, HttpServletRequest request){
        initImgPdf(modelMap, false, request, true);
        return "pdfviewerNew";
    }

    @RequestMapping(value = "/pdfSign", method = RequestMethod.GET)
    public String pdfSign(ModelMap modelMap, HttpServletRequest request){
        // If the token or config parameter is missing, or the decoded uri is empty, an empty view
        // name is returned and nothing is stored.
        String[] params= mainParams(request);
        if( params==null || DMUtils.isEmpty(params[1]) )
            return "";

        String token= params[0];
        String url  = params[1];

        // signHash and signData read these attributes back, so this page must be opened in the
        // same session before the browser calls them.
        request.getSession().setAttribute("signToken",token);
        request.getSession().setAttribute("signUrl",url);

        // The token carries several token paths joined by '='. For example, "t1=t2" gives
        // ["t1","t2"], and the signing flow expects exactly one hash and one signature per
        // element.
        String[] tokensArray= token.split("[=]");
        Collection<String> tokens= StreamDM.streamDM(tokensArray).toList();
        request.getSession().setAttribute("tokenPaths",tokens);

        initImgPdf(modelMap, false, request, true);
        initSignStamp(modelMap);
        return "pdfviewerSign";
    }

    @RequestMapping(value = "/fileNew", method = RequestMethod.GET)
    public void genFileNew(HttpServletRequest request, HttpServletResponse response){
        // Only the first value of "name" is used. The file is streamed after the upload-directory
        // path check alone, without the session code lookup that /file performs.
        String fileName=request.getParameterValues("name")[0];
        File dbFile = new File(Application.realPath()+"/WEB-INF/upload/" +fileName);
        if( !isInUploadDir(dbFile) )
            return;
        // try-with-resources closes only the file stream. The response stream is flushed and left
        // to the container.
        try( FileInputStream bis = new FileInputStream(dbFile) ) {
            OutputStream os = response.getOutputStream();
            IOUtils.copy(bis, os);
            response.flushBuffer();
        } catch (Exception e) { DMUtils.toLog("DMVController.genFileNew", e); }
    }

    @RequestMapping(value = "/pdf", method = RequestMethod.GET)
    public String pdfView(ModelMap modelMap, HttpServletRequest request){
        // isImg false skips the width and height lookup, and isStamp false leaves the stamp
        // session attributes untouched.
        initImgPdf(modelMap, false, request, false );
        return "pdfviewerNew";
    }

    @RequestMapping(value = "/pdfCompare", method = RequestMethod.GET)
    public String pdfCompare(ModelMap modelMap, HttpServletRequest request){
        // The config is URL-safe Base64 and decodes to "#uri==code1==code2==page1==page2". The uri
        // part is ignored here.
        String bconfig=request.getParameter("config");
        String config= decodeBase64(bconfig);
        String codeName1="";
        String codeName2="";
        int ipage1=-1;
        int ipage2=-1;

        char firstSymbol=config.charAt(0);
        if( firstSymbol=='#' ){
            // For example, "#srv==a.pdf==b.pdf==2==3" gives codes a.pdf and b.pdf and pages 2 and
            // 3. With fewer than three parts, both codes stay empty and the pages stay -1.
            String[] ssplit= config.substring(1).split("==");
            if( ssplit.length>2 ) {
                codeName1=ssplit[1];
                codeName2=ssplit[2];
                // A missing or non-positive page number keeps the whole-document comparison branch
                // below.
                ipage1= ssplit.length>3? DMUtils.parseInt(ssplit[3]): -1;
                ipage2= ssplit.length>4? DMUtils.parseInt(ssplit[4]): -1;
            }
        }

        File dbFile1 = new File(Application.realPath() + "/WEB-INF/upload/" + codeName1);
        File dbFile2 = new File(Application.realPath() + "/WEB-INF/upload/" + codeName2);
        // The result name joins both codes. For example, a.pdf and b.pdf give "compare_a_b.pdf",
        // so the same pair always maps to the same result file.
        String file3= "compare_" + FilenameUtils.removeExtension(dbFile1.getName()) + "_" + dbFile2.getName();
        File dbFile3 = new File(Application.realPath() + "/WEB-INF/upload/" + file3);

        if( isInUploadDir(dbFile1) && isInUploadDir(dbFile2) && dbFile1.exists() && dbFile2.exists() ) {

            try  {
                // if file3 already exists - remove it
                if(dbFile3.exists()){
                    // The previous result is deleted first, so that a failed comparison does not
                    // leave an older result under this name for /file to serve.
                    dbFile3.delete();
                }

                CompareResultImpl res;
                // Single-page mode runs only when both page numbers are positive. Each chosen page
                // is copied into its own one-page PDF named "p" + page + code, for example
                // "p3a.pdf" for page 3 of a.pdf.
                if( ipage1>0 && ipage2>0 ){
                    String page1 = Application.realPath() + "/WEB-INF/upload/p" + ipage1 + codeName1;
                    String page2 = Application.realPath() + "/WEB-INF/upload/p" + ipage2 + codeName2;
                    PDDocument pdDoc = null;
                    PDDocument document= null;
                    try {
                        pdDoc = Loader.loadPDF(dbFile1);
                        document= new PDDocument();
                        // Page numbers in the config are 1-based, and getPage is 0-based, hence
                        // the minus one.
                        document.addPage( pdDoc.getPage(ipage1-1) );
                        document.save( page1 );
                        // The new document is saved and closed before its source, because the
                        // added page still draws its content from the source document.
                        document.close();
                        pdDoc.close();

                        pdDoc = Loader.loadPDF(dbFile2);
                        document= new PDDocument();
                        document.addPage( pdDoc.getPage(ipage2-1) );
                        document.save( page2 );
                        document.close();
                        pdDoc.close();

                    } catch (Exception e) {  DMUtils.toLog("DMVController.pdfCompare", e ); }
                    finally { IOUtils.closeQuietly(document, pdDoc); }
                    // Differences are drawn in green for the first file and pink for the second,
                    // at 200 DPI. Equal pages are kept in the output so page numbering matches the
                    // inputs.
                    res = new PdfComparator(page1, page2, new CompareResultWithPageOverflow())
                            .withEnvironment(new SimpleEnvironment()
                                    .setAddEqualPagesToResult(true)
                                    .setActualColor(Color.green)
                                    .setParallelProcessing(true)
                                    .setExpectedColor(Color.pink)
                                    .setDPI(200))
                            .compare();
                } else {
                    String page1 = Application.realPath() + "/WEB-INF/upload/" + codeName1;
                    String page2 = Application.realPath() + "/WEB-INF/upload/" + codeName2;
                    res = new PdfComparator(page1, page2, new CompareResultWithPageOverflow())
                            .withEnvironment(new SimpleEnvironment()
                                    .setAddEqualPagesToResult(true)
                                    .setActualColor(Color.green)
                                    .setParallelProcessing(true)
                                    .setExpectedColor(Color.pink)
                                    .setDPI(200))
                            .compare();
                }

                // writeTo takes a name without extension and appends ".pdf", which reproduces the
                // file3 path when the second code ends in ".pdf".
                res.writeTo(FilenameUtils.removeExtension(dbFile3.getAbsolutePath()));
            } catch (Exception ex) {
                DMUtils.toLog("DMVController.pdfCompare2", ex );
            }
        }

        // The result name is registered for the session even when the checks failed or the
        // comparison threw, so the viewer's /file request may find no file and end up logging the
        // error.
        Set<String> codes= sessionCodeNames(request);
        codes.add(file3);
        request.getSession().setAttribute("codeNames",codes);
        mpSessionCodes.put(request.getSession().getId(),codes);

        // The sid parameter lets /file find the code through mpSessionCodes when the request
        // arrives without this session.
        modelMap.put("imgsource", "file?name=" + file3 + "&sid=" + request.getSession().getId());
        modelMap.put("codeName", file3 );

        return "pdfviewerNew";
    }


    @RequestMapping(value = "/img", method = RequestMethod.GET)
    public String imgView(ModelMap modelMap, HttpServletRequest request){
        // isImg true makes initImgPdf also put the image's pixel width and height into the model.
        initImgPdf(modelMap, true, request, false);
        return "img";
    }

    @RequestMapping(value = "/svg", method = RequestMethod.GET)
    public String svgView(ModelMap modelMap, HttpServletRequest request){
        initImgPdf(modelMap, false, request, false );
        return "svg";
    }


    @RequestMapping(value = "/file", method = RequestMethod.GET)
    public void genFile(HttpServletRequest request, HttpServletResponse response){
        // A file is served only if its name is in this session's codes or in the cached set for
        // the session id given as "sid"; otherwise the method returns an empty response.
        String fileName=request.getParameterValues("name")[0];
        Set<String> codes= sessionCodeNames(request);
        if( !codes.contains(fileName) ) {
            // даем шанс - проверить по кешу кодов сессии sid
            String sid= request.getParameter("sid");
            // A sid that is unknown, or that maps to a set without this name, ends the request
            // with nothing written.
            if( mpSessionCodes.containsKey(sid) ) {
                if( mpSessionCodes.get(sid)==null || !mpSessionCodes.get(sid).contains(fileName) )
                    return;
            } else
                return;
        }
        File dbFile = new File(Application.realPath() + "/WEB-INF/upload/" + fileName);
        if( !isInUploadDir(dbFile) )
            return;
        try {
            // A missing file gets one extra second, for example while a download or comparison may
            // still be writing it. If it is still absent, the FileNotFoundException is logged.
            if( !dbFile.exists() ) Thread.sleep(1000);
            try( FileInputStream bis= new FileInputStream(dbFile) ) {
                final OutputStream out= response.getOutputStream();
                IOUtils.copy(bis, out);
                response.flushBuffer();
            }

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.genFile", ex);
        }
    }



    @RequestMapping(value = "/imgCopy", method = RequestMethod.GET)
    public void genImageArea(HttpServletRequest request, HttpServletResponse response){
        try {
            // The "init" parameter is "x1:x2:y1:y2:mode:zoom:code", with the coordinates in the
            // viewer's zoomed pixel space.
            String pInit = request.getParameter("init");
            String[] ssplit = pInit.split("[:]");

            int x1 = DMUtils.parseInt(ssplit[0]);
            int x2 = DMUtils.parseInt(ssplit[1]);
            int y1 = DMUtils.parseInt(ssplit[2]);
            int y2 = DMUtils.parseInt(ssplit[3]);
            int imgMode = DMUtils.parseInt(ssplit[4]);
            // The zoom is parsed as an integer and then widened to double, so the division below
            // is a floating-point division.
            double zoomValue = DMUtils.parseInt(ssplit[5]);
            String codeName = ssplit[6];

            response.setContentType("image/jpeg");

            File fImage = new File(Application.realPath() + "/WEB-INF/upload/" + codeName);
            if( !isInUploadDir(fImage) )
                return;
            BufferedImage image = ImageIO.read(fImage);
            // Mode 2 scales by image width, any other mode by height. For example, with width
            // 2000, zoom 1000 and x1 100, realX1 = (int)(100 * 2.0) = 200.
            int iHeight = image.getHeight();
            int iWidth = image.getWidth();
            // 2 - масштаб по ширине, иначе - по высоте
            int iSize = imgMode == 2 ? iWidth : iHeight;

            //переносим в реальные координаты
            int realX1 = (int) (x1 * (iSize / zoomValue));
            int realX2 = (int) (x2 * (iSize / zoomValue));
            int realY1 = (int) (y1 * (iSize / zoomValue));
            // If the scaled rectangle has zero or negative size or leaves the image, getSubimage
            // throws, and the exception is only logged.
            int realY2 = (int) (y2 * (iSize / zoomValue));
            //обрезаем
            BufferedImage newImage = image.getSubimage(realX1, realY1, realX2 - realX1, realY2 - realY1);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The crop is re-encoded as PNG in memory and then copied to the response.
            ImageIO.write(newImage, "png", baos);
            IOUtils.copy(new ByteArrayInputStream(baos.toByteArray()), response.getOutputStream());
            response.flushBuffer();
        } catch (Exception e) { DMUtils.toLog("DMVController.genImageArea", e); }
    }

    @RequestMapping(value = "/sign", method = RequestMethod.GET)
    public String signFile(HttpServletRequest request){
        // This endpoint only records signing parameters in the session and picks a view. It
        // returns an empty view name when parameters are missing.
        String[] params= mainParams(request);
        if( params==null || DMUtils.isEmpty(params[1]) )
            return "";

        try {
            String token = params[0];
            String url = params[1];

            Object sessionToken = request.getSession().getAttribute("signToken");
            // When the incoming token equals the stored signToken, an empty view name is returned
            // and the session is left as it was.
            if( token.equals(DMUtils.assertNull(sessionToken)) )
                return "";

            request.getSession().setAttribute("signToken", token);
            request.getSession().setAttribute("signUrl", url);


            String[] tokensArray= token.split("[=]");
            Collection<String> tokens = StreamDM.streamDM(tokensArray).toList();
            request.getSession().setAttribute("tokenPaths", tokens);

            // The "signPage" view is returned only when splitting the token on '=' produced
            // elements.
            return DMUtils.isEmpty(tokensArray)? "": "signPage";
        } catch (Exception ex) {
            DMUtils.toLog("DMVController.signFile", ex );
        }
        return "";
    }

    @RequestMapping(value="/signHash", method=RequestMethod.GET, produces="text/plain;charset=UTF-8")
    public @ResponseBody String signHash(@RequestParam String algo, HttpServletRequest request) {
        try {
            // The token paths and url come from pdfSign or sign. DBClient returns one hash per
            // token, and the hashes are joined with '=' in token order, e.g. "h1=h2".
            List<String> tokens= (List<String>) request.getSession().getAttribute("tokenPaths");
            String url= (String) request.getSession().getAttribute("signUrl");
            List<String> hashes= DBClient.tokenHashes(tokens,algo,url);
            return StreamDM.streamDM(hashes).join("=");

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.signHash", ex );
        }
        return "";
    }

    @RequestMapping(value="/signData", method=RequestMethod.POST, produces="text/plain;charset=UTF-8")
    public @ResponseBody String signData(@RequestParam("sig[]") List<String> sig, HttpServletRequest request) {
        // The browser posts the signatures as the array "sig[]". An empty or missing array gets
        // the error text at once.
        if( DMUtils.isEmpty(sig) ) return "Ошибка получения подписи";

        List<String> tokens= (List<String>) request.getSession().getAttribute("tokenPaths");
        // The signature count must equal the token count, because signature i is paired with token
        // path i.
        if( DMUtils.isEmpty(tokens) || tokens.size()!=sig.size() )
            return "При подписании возникли ошибки. Обратитесь в Службу поддержки";

        try {
            String url = (String) request.getSession().getAttribute("signUrl");
            boolean success = DBClient.tokenSign(tokens, sig, url);
            return success? "Электронная подпись помещена в файловое хранилище": "Ошибка записи электронной подписи в файловое хранилище";

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.signData", ex);
            return "Ошибка записи электронной подписи в файловое хранилище";
        }
    }
    

    @RequestMapping(value="/savePDF", method=RequestMethod.POST )
    public @ResponseBody String savePdf( HttpServletRequest request) {
        try {
            byte[] bytes= request.getInputStream().readAllBytes();

            // The token and url were stored by pdfStamp. The QR flag was stored by initStamp,
            // which sets it to "1" only for QR stamps.
            String token = DMUtils.assertNull(request.getSession().getAttribute("stampToken"));
            String url   = DMUtils.assertNull(request.getSession().getAttribute("stampUrl"));
            // Any value other than "1", including an absent attribute, means a text stamp.
            boolean qr   = "1".equals( DMUtils.assertNull(request.getSession().getAttribute("stampQR")) );
            // The whole request body is passed on as the stamped PDF bytes. Only the byte count is
            // logged afterwards.
            DBClient.tokenStamp(token, url, bytes, qr);

            DMUtils.toLog("DMVController.savePdf", bytes.length);
            return "success";
        } catch (Exception ex) {
            DMUtils.toLog("DMVController.savePdf error", ex );
            return "error";
        }
    }

    @RequestMapping(value = "/media", method = { RequestMethod.GET, RequestMethod.POST })
    public void genMedia(HttpServletRequest request, HttpServletResponse response){
        String[] params= mainParams(request);
        if( params==null || DMUtils.isEmpty(params[1]) )
            return;

        try {
            // An empty resolved path ends the request silently. Otherwise MediaSender writes the
            // response for GET and POST alike.
            String path= DBClient.tokenPath(params[0], params[1]);
            if( DMUtils.isNotEmpty(path) )
                MediaSender.of(path,request,response).process();

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.genMedia", ex);
        }
    }


    private String decodeBase64(String str){
        // Base64(true) builds a URL-safe codec. Commons Codec decoding accepts both the standard
        // and the URL-safe alphabet.
        Base64 base64 = new Base64(true);
        byte[] bytes= base64.decode(str);
        return DMUtils.toStr(bytes);
    }

    // получаем файл по токену/url и заполняем модель;
    // уже известный сессии и существующий файл повторно не загружаем
    private void initImgPdf(ModelMap model, boolean isImg, HttpServletRequest request, boolean isStamp){

        // params holds token, uri, file code and stamp text. Nothing is put into the model when
        // the token or config is missing or the uri is empty.
        String[] params= mainParams(request);
        if( params==null || DMUtils.isEmpty(params[1]) )
            return;

        try{
            String codeName= params[2];
            Set<String> codes= sessionCodeNames(request);

            if( isStamp ){  // запоминаем параметры для подписи
                request.getSession().setAttribute("stampToken", params[0]);
                request.getSession().setAttribute("stampUrl", params[1]);
            }

            // файл уже загружен для этой сессии
            if( codes.contains(codeName) ){
                // A code already known to the session is reused only if its file still exists;
                // otherwise it falls through to a fresh download.
                File dbFile= new File(Application.realPath() + "/WEB-INF/upload/" + codeName);
                if( dbFile.exists() ){
                    model.put("imgsource", "file?name=" + codeName + "&sid=" + request.getSession().getId());
                    model.put("codeName", codeName);

                    // params[3] is the URL-decoded stamp text. An empty value adds no stamp to the
                    // model.
                    initStamp(request, params[3],model);

                    if( isImg ) initImage(model, dbFile);
                    return;
                }
            }

            // The code is registered before the download, so it stays in the session even if the
            // file never appears.
            codes.add(codeName);
            request.getSession().setAttribute("codeNames",codes);
            mpSessionCodes.put(request.getSession().getId(),codes);

            // After this call the file is expected in the upload directory under its code name. If
            // it is absent, the model gets no image source and the viewer renders without a file.
            DBClient.tokenFile(params[0],params[1],codeName, isStamp);
            File codeFile = new File(Application.realPath() + "/WEB-INF/upload/" + codeName);
            if( !codeFile.exists() ) {
                DMUtils.toLog("DMVController.initImgPdf", "file" +codeName+ " not exists");
                return;
            }

            model.put("imgsource", "file?name=" + codeName + "&sid=" + request.getSession().getId());
            model.put("codeName", codeName);

            initStamp(request, params[3],model);

            if(isImg) initImage(model, codeFile);

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.initImgPdf", ex);
        }
    }

    /**
     * The signing stamp SVG is put into the model with the #SN#, #OWNER# and #VALID# placeholders
     * unreplaced.
     */
    private void initSignStamp(ModelMap model){
        String stampcode= "<?xml version='1.0' encoding='UTF-8' standalone='no'?>" +
        "   <svg width='215' height='76' viewBox='0 0 215 76' version='1.1' id='svg1' xmlns='http://www.w3.org/2000/svg' xmlns:svg='http://www.w3.org/2000/svg'>" +
        "  <defs id='defs1'/>" +
        " <g id='layer1'>" +
        "  <rect x='1' y='1' width='213' height='74' style='fill:none; stroke:#0066ce; stroke-width:1; stroke-opacity:1;'/>" +
        "   <text xml:space='preserve'" +
        "    style='font-weight:bold;font-size:8.5px;font-family:Helvetica;text-anchor:middle;opacity:1;fill:#0066ce;'" +
        "     x='50%' y='20%'>ДОКУМЕНТ ПОДПИСАН</text>" +
        "   <text xml:space='preserve'" +
        "    style='font-weight:bold;font-size:8.5px;font-family:Helvetica;text-anchor:middle;opacity:1;fill:#0066ce;'" +
        "     x='50%' y='40%'>ЭЛЕКТРОННОЙ ПОДПИСЬЮ</text>" +
        "   <text xml:space='preserve'" +
        "    style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;'" +
        "     x='5%' y='60%'>Сертификат: #SN#</text>" +
        "   <text xml:space='preserve'" +
        "    style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;'" +
        "     x='5%' y='75%'>Владелец: #OWNER#</text>" +
        "   <text xml:space='preserve'" +
        "    style='font-weight:bold;font-size:7.5px;font-family:Helvetica;opacity:1;fill:#0066ce;'" +
        "     x='5%' y='90%'>Действителен #VALID#</text></g></svg>";

        model.put("stampsign", stampcode);
    }

    private void initStamp(HttpServletRequest request, String stamp, ModelMap model) {
        if (DMUtils.isNotEmpty(stamp)) {
            // A "QR" prefix marks a QR stamp. The rest of the text is encoded at 76×76 with the
            // lowest error-correction level.
            if (stamp.startsWith("QR")) {
                stamp = stamp.substring(2);
                try {
                    Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<>();
                    hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                    BitMatrix matrix = new MultiFormatWriter().encode(stamp, BarcodeFormat.QR_CODE, 76, 76, hintMap);
                    StringBuilder sbPath = new StringBuilder();
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    BitArray row = new BitArray(width);
                    for (int y = 0; y < height; y++) {
                        row = matrix.getRow(y, row);
                        for (int x = 0; x < width; x++) {
                            if (row.get(x)) {
                                // Each dark module becomes a one-unit square subpath. For example,
                                // a dark module at x 12, y 5 adds " M12,5h1v1h-1z" to a single
                                // path.
                                sbPath.append(" M").append(x).append(",").append(y).append("h1v1h-1z");
                            }
                        }
                    }
                    // The white rectangle from 10 to 70 sits under the path, giving the code a
                    // light background on the page.
                    String stampcode = "<?xml version='1.0' encoding='UTF-8'?> " +
                            "<svg width='" + width + "' height='" + height + "' xmlns='http://www.w3.org/2000/svg' version='1.1' viewBox='0 0 " + width + " " + height + "' stroke='none'>" +
                            " <style type='text/css'> .black {fill:#000000;} </style>" +
                            "<rect x='10' y='10' width='60' height='60' style='fill:white;'/> " +
                            "<path class='black'  d='" + sbPath + "'/> "+
                            "</svg>";
                    model.put("stampcode", stampcode);
                    model.put("stampQR", "1");

                } catch (Exception ex) {
                    // If encoding fails, the model gets an empty stamp code and no "stampQR"
                    // value, but the session flag below is still set to "1".
                    model.put("stampcode", "");
                }
                request.getSession().setAttribute("stampQR", "1");
                return;
            }

            // Text stamps use up to six lines split on newlines, placed at 15, 30, 45, 60, 75 and
            // 93 percent of the height. Extra lines are dropped, and missing ones become empty
            // text.
            String[] lines = stamp.split("[\n]");
            // Double quotes are replaced with apostrophes. The "##OPACITY" marker is left in the
            // SVG unreplaced.
            final String specSymbols = "\"";
            String stampcode = "<?xml version='1.0' encoding='UTF-8' standalone='no'?>" +
                    "<svg width='212' height='102' viewBox='0 0 212 102' version='1.1' id='svg1' xmlns='http://www.w3.org/2000/svg' xmlns:svg='http://www.w3.org/2000/svg'> " +
                    " <defs id='defs1'/>" +
                    " <g id='layer1'> "
                    + "   <rect x='1' y='1' width='210' height='100' style='fill:none; stroke:#0066ce; stroke-width:1; stroke-opacity:##OPACITY;'/> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='15%'>" + (lines.length > 0 ? lines[0].replace(specSymbols, "'") : "") + "</text> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='30%'>" + (lines.length > 1 ? lines[1].replace(specSymbols, "'") : "") + "</text> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='45%'>" + (lines.length > 2 ? lines[2].replace(specSymbols, "'") : "") + "</text> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='60%'>" + (lines.length > 3 ? lines[3].replace(specSymbols, "'") : "") + "</text> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='75%'>" + (lines.length > 4 ? lines[4].replace(specSymbols, "'") : "") + "</text> "
                    + "   <text xml:space='preserve' "
                    + "      style='font-size:10px;font-weight:bold;font-family:Helvetica;text-anchor:middle;opacity:##OPACITY;fill:#0066ce;' "
                    + "      x='50%' y='93%'>" + (lines.length > 5 ? lines[5].replace(specSymbols, "'") : "") + "</text> "

                    + " </g>" +
                    "</svg>";
            model.put("stampcode", stampcode);
            model.put("stampQR", "0");
            // This flag tells savePdf whether the stamp was a QR code. When the stamp is empty,
            // neither branch runs and any earlier flag in the session stays.
            request.getSession().setAttribute("stampQR", "0");
        }
    }

    /**
     * Only the image header is read, through the first matching ImageReader, to get the size of
     * image 0. Any failure is swallowed and leaves the model without dimensions.
     */
    private void initImage(ModelMap model, File file){
        try( ImageInputStream in= ImageIO.createImageInputStream(file) ) {
            final Iterator<ImageReader> readers= ImageIO.getImageReaders(in);
            if( readers.hasNext() ) {
                ImageReader reader= readers.next();
                try {
                    reader.setInput(in);
                    model.put("imgWidth", reader.getWidth(0)); //ширина картинки
                    model.put("imgHeight", reader.getHeight(0));   //высота картинки
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links before comparing.
     * Path.startsWith compares whole name elements, so "upload2" does not match "upload", and
     * "../web.xml" resolves outside the base and yields false.
     */
    private boolean isInUploadDir(File file){
        try {
            File base = new File(Application.realPath() + "/WEB-INF/upload/").getCanonicalFile();
            return file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A session without codes gets a new empty set that is not stored. Callers that add to it must
     * set "codeNames" afterwards, as initImgPdf and pdfCompare do.
     */
    private Set<String> sessionCodeNames(HttpServletRequest request){
        Object oCodes= request.getSession().getAttribute("codeNames");
        return oCodes==null? new HashSet<>(): ((Set<String>)oCodes);
    }

    /**
     * The result is {token, uri, codeName, stamp}, or null if either the token or config parameter
     * is absent.
     */
    private String[] mainParams(HttpServletRequest request){
        Map<String, String[]> mpParams= request.getParameterMap();
        if( !mpParams.containsKey("token") || !mpParams.containsKey("config") )
            // пустая страничка - без входящих параметров
            return null;

        String token= mpParams.get("token")[0];
        String bconfig= mpParams.get("config")[0];
        String config= decodeBase64(bconfig);
        String codeName="";
        String uri= "";
        char firstSymbol=config.charAt(0);
        if( firstSymbol=='#' ){
            // For example, the decoded config "#srv/api==doc.pdf" gives uri "srv/api" and code
            // "doc.pdf". A config not starting with '#' leaves both empty.
            String[] ssplit= config.substring(1).split("==");
            uri= ssplit[0];
            if( ssplit.length>1 )
                codeName= ssplit[1];
        }

        String stamp="";
        // The stamp parameter is URL-decoded as UTF-8 once more after the servlet's own parameter
        // decoding.
        if( mpParams.containsKey("stamp") )
            stamp= URLDecoder.decode( mpParams.get("stamp")[0], StandardCharsets.UTF_8);

        return new String[]{ token, uri, codeName, stamp };
    }

    @RequestMapping(value="/sendWS", method=RequestMethod.POST, produces="text/plain;charset=UTF-8")
    public @ResponseBody String sendWS(HttpServletRequest request) {
        // тело читаем до параметров: иначе тело формы уйдет в параметры
        String body;
        try{
            // A failed body read is treated as an empty body, and the message is still sent.
            body= IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (Exception ex){
            body="";
        }

        String topic= request.getParameter("topic");
        // A missing or empty topic returns "error" without sending anything.
        if( DMUtils.isEmpty(topic) )
            return "error";
        WSSender.send(topic,body);
        return "ok";
    }


    @RequestMapping(value="/reportOracul", method=RequestMethod.GET, produces="text/plain;charset=UTF-8")
    public @ResponseBody String reportOracul(@RequestParam String url,
                                             @RequestParam long node,
                                             @RequestParam int reportId,
                                             @RequestParam String login,
                                             @RequestParam String pwd) {
        try {
            // The report runs on a new thread and this method returns at once. The try block
            // covers only starting the thread, not the report's own failures.
            new Thread( ()->ReportsOracul.report(url,node,reportId, login,pwd) ).start();
            return "reportOracul at " + url + " started";

        } catch (Exception ex) {
            DMUtils.toLog("DMVController.reportOracul", ex );
        }
        return "";
    }

}
