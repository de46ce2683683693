/*
 * Static helpers that exchange XML with a remote web service over HTTP. postFile sends a local
 * file as an application/xml POST body and hands back the raw response, or null if the request
 * threw. uploadFile, queryData and requestData each post to their own endpoint; the latter two
 * parse the XML reply into DownloadItem or ContentItem lists. downloadFile works on its own,
 * streaming a URL into a local file. The list methods return null for failures and also when
 * nothing in the reply qualifies, so callers cannot tell those cases apart.
 */
package com.htc.demoflopackageinstaller.net;

import android.os.Environment;
import android.util.Log;

import com.htc.demoflopackageinstaller.SharedFolderNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HttpHelper {

    /**
     * Success means an HTTP 200 reply. A post that throws inside postFile yields a null response
     * and therefore false.
     */
    public static boolean uploadFile(String path) {
        Log.d("DFPIDebug", "HttptHelper.UploadFile()");
        HttpResponse response = postFile(path, "http://service.example/demo-flo-ws/rws/extra-msg/feature-usage/");
        if (response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i("DFPIDebug", "[HttpHelper] " + path + "; return code is " + statusCode + "; Upload success = "
                    + (statusCode == HttpStatus.SC_OK));
            return statusCode == HttpStatus.SC_OK;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the whole stream was copied without an IOException. Any earlier file
     * at path is replaced.
     */
    public static boolean downloadFile(String path, String url) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        
        boolean result = false; 

        Log.d("DFPIDebug", "HttptHelper.DownloadFile()");
        File file = new File(path);
        // The old copy is deleted before connecting, so it is gone even if the download then
        // fails.
        if (file.exists()) {
            file.delete();
        }

        try {
            Log.d("DFPIDebug", "HttptHelper.DownloadFile(): download: " + url + " to " + path);
            URL resUrl = new URL(url);

            // openConnection picks its handler from the URL's protocol. An invalid URL raises
            // MalformedURLException, an IOException, so it is caught below.
            inputStream = resUrl.openConnection().getInputStream();
            fileOutputStream = new FileOutputStream(file);

            int tmp = 0;
            byte[] buff = new byte[1024];
            // read returns -1 at end of stream. Only the tmp bytes actually read are written, so a
            // short final chunk such as 300 of 1024 bytes is not padded.
            while ((tmp = inputStream.read(buff)) > 0) {
                fileOutputStream.write(buff, 0, tmp);
            }
            // Reached only after the copy loop ends normally.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Posts the check-in XML at path. Each Deployment element that carries all of featureURL,
     * featureId and featureName becomes a DownloadItem, kept in document order. Null comes back
     * for a null path, a missing file, no response, a non-200 status, or any exception while
     * reading or parsing.
     */
    public static List<DownloadItem> queryData(String path) {
        Log.d("DFPIDebug", "HttptHelper.QueryData()");

        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        HttpResponse response = postFile(path, "http://service.example/demo-flo-ws2/rws/check-in/update/");
        if (response == null) {
            return null;
        }

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String entity = null;
            try {
                entity = EntityUtils.toString(response.getEntity());

                DocumentBuilder builder;

                builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                InputSource inputSource = new InputSource();

                inputSource.setCharacterStream(new StringReader(entity));

                Document document = builder.parse(inputSource);

                NodeList deployments = document.getElementsByTagName("Deployment");

                // The list is created only on the first qualifying Deployment, so a reply with
                // none returns null rather than an empty list.
                List<DownloadItem> list = null;

                for (int i = 0; i < deployments.getLength(); i++) {
                    Node node = deployments.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) deployments.item(i);
                        Attr featureURL = element.getAttributeNode("featureURL");
                        Attr featureId = element.getAttributeNode("featureId");
                        Attr featureName = element.getAttributeNode("featureName");
                        // Elements that lack any of the three attributes are skipped without
                        // logging.
                        if (featureURL != null && featureId != null && featureName != null) {
                            if (list == null) {
                                list = new LinkedList<DownloadItem>();
                            }

                            DownloadItem item = new DownloadItem(featureURL.getValue(), featureId.getValue(), featureName.getValue());

                            list.add(item);
                        }
                    }
                }

                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a new DefaultHttpClient for every call. Exceptions from execute are logged and
     * swallowed, so callers only see a null response.
     */
    private static HttpResponse postFile(String path, String url) {
        Log.d("DFPIDebug", "HttptHelper.postMethod(), path: " + path + "; url: " + url);
        File file = new File(path);
        FileEntity reqEntity = new FileEntity(file, "application/xml; charset=utf-8");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(reqEntity);
        HttpClient client = new DefaultHttpClient();

        // Forces the request to HTTP/1.1.
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpResponse response = null;
        try {
            response = client.execute(httpPost);
        } catch (Exception e) {
            Log.w("DFPIDebug", "[HttpHelper] HTTP Client post failed");
            e.printStackTrace();
        }

        return response;
    }

    /**
     * External storage root with a trailing slash. It is the target folder for every category
     * except the first.
     */
    private static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * Receives each video locale archive and the first category's archive.
     */
    private static final String downloadDir = Environment.getExternalStorageDirectory().getPath() + "/Download/";

    /**
     * Read by the same index in requestData: index i pairs urlAttributes[i] with
     * lastModAttributes[i] and SharedFolderNames.folderNames[i].
     */
    private static final String[] urlAttributes = { "appURL", "musicURL", "videoURL", "photoURL", "DCIMURL", "otherURL"};
    private static final String[] lastModAttributes = { "appLastMod", "musicLastMod", "videoLastMod", "photoLastMod", "DCIMLastMod", "otherLastMod", "lastMod"};
    
    /**
     * Posts the resource request at path and reads only the first ResourceResult element. It
     * gathers ContentItems from that element's Video descendants first, then from its per-category
     * URL attributes. The null cases are the same as in queryData, including an empty result.
     */
    public static List<ContentItem> requestData(String path) {
        Log.d("DFPIDebug", "HttptHelper.RequestData()");

        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        HttpResponse response = postFile(path, "http://service.example/demo-flo-ws2/rws/res/update/");
        if (response == null) {
            return null;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            Log.d("DFPIDebug", "HttptHelper.RequestData(): return, HttpStatus " + statusCode);
            return null;
        }

        String entity = null;
        try {
            entity = EntityUtils.toString(response.getEntity());

            DocumentBuilder builder;

            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            InputSource inputSource = new InputSource();

            inputSource.setCharacterStream(new StringReader(entity));

            Document document = builder.parse(inputSource);

            NodeList resultNodeList = document.getElementsByTagName("ResourceResult");

            List<ContentItem> downloadList = null;

            for (int i = 0; i < resultNodeList.getLength(); i++) {
                Node resultNode = resultNodeList.item(i);
                if (resultNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element resultElement = (Element) resultNodeList.item(i);

                    // getElementsByTagName matches Video elements at any depth under the result,
                    // not only direct children.
                    NodeList videosList = resultElement.getElementsByTagName("Video");

                    downloadList = null;

                    for (int j = 0; j < videosList.getLength(); j++) {
                        Node videoNode = videosList.item(j);
                        if (videoNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element videoElement = (Element) videosList.item(j);
                            Attr videoURL = videoElement.getAttributeNode("videoURL");
                            Attr videoLocale = videoElement.getAttributeNode("locale");
                            Attr videoLastMod = videoElement.getAttributeNode("lastMod");

                            // A video needs all three attributes. Its archive is named after the
                            // locale, so locale "en_US" maps to downloadDir + "en_US.zip".
                            if (videoURL != null && videoLastMod != null && videoLocale != null) {
                                String localPath = downloadDir + videoLocale.getValue() + ".zip";
                                // A locale containing path segments such as "../x" can resolve
                                // outside downloadDir. Such an entry is skipped and the loop moves
                                // on. An IOException from resolving the path instead ends the
                                // whole call with null.
                                if (!isInsideFolder(downloadDir, localPath)) {
                                    Log.w("DFPIDebug", "HttptHelper.RequestData(): skip locale " + videoLocale.getValue());
                                    continue;
                                }
                                if (downloadList == null) {
                                    downloadList = new LinkedList<ContentItem>();
                                }
                                ContentItem item = new ContentItem(videoURL.getValue(), videoLastMod.getValue(), videoLocale.getValue(), localPath);
                                downloadList.add(item);
                            }

                        }
                    }

                    // Category items follow the video items. Index 0 is saved under downloadDir
                    // and the others under rootDir, each as folderNames[index] + ".zip". For
                    // example, index 2 reads videoURL and videoLastMod and writes to rootDir +
                    // folderNames[2] + ".zip".
                    for (int index = 0; index < urlAttributes.length - 1; index++) {
                        Attr url = resultElement.getAttributeNode(urlAttributes[index]);
                        Attr t = resultElement.getAttributeNode(lastModAttributes[index]);
                        if (url != null && t != null) {
                            if (downloadList == null) {
                                downloadList = new LinkedList<ContentItem>();
                            }
                            ContentItem item = new ContentItem(url.getValue(), t.getValue(), SharedFolderNames.folderNames[index],
                                    (index == 0 ? downloadDir : rootDir) + SharedFolderNames.folderNames[index] + ".zip");
                            downloadList.add(item);
                        }
                    }

                    // Stops after the first ResourceResult element node, so later ResourceResult
                    // elements are ignored.
                    break;
                }
            }
            
            return downloadList;

        } catch (Exception e) {
            Log.e("DFPIDebug", "HttptHelper: ");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test. A separator is appended to the base so a sibling folder does not match:
     * with base "/x/Download", "/x/Downloads/a.zip" fails while "/x/Download/a.zip" passes. The
     * folder itself also fails, because its canonical path lacks the trailing separator.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
