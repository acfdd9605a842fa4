/*
 * Checks the local HTTP server module end to end over real loopback connections. Each test starts
 * the module in a fresh Robolectric activity and stops it afterwards. Tests write fixture files
 * into the downloads folder and read responses through get, which folds status, content type and
 * body into one string. The tests cover port binding and shutdown, file serving and its boundary,
 * key files, app assets and the proxied playlist rewrite.
 */
package com.alnotia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XKServerModuleTest {
    /**
     * The port here must match the one assertRefused probes.
     */
    private static final String BASE = "http://127.0.0.1:23977";
    // "0123456789abcdef" by openssl enc -aes-256-cbc -md md5 -salt -pass pass:YOUR_AES_SECRET -base64 -A, base64 once more
    private static final String KEY = "VTJGc2RHVmtYMSt4bGZXVGZQUGVVTGVLR3JSY09oRmc3eVcwdWh1OW9aYU5QNk1QQndJV1pBaWNtYzBoR1dqdw==";

    private XKServerModule module;
    private File downloads;

    @Before
    public void startModule() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the same "files" to "downloads" path swap the served folder uses, so files
        // written here are the ones the server returns.
        downloads = new File(activity.getExternalFilesDir(null).getAbsolutePath().replaceAll("files", "downloads"));
        downloads.mkdirs();
        module = new XKServerModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // start takes empty options and a null callback, and it binds the port that every test
        // connects to.
        module.start(new JSONObject(), null);
    }

    @After
    public void stopModule() {
        // Stopping after each test frees the port for the next test's start, and it runs even when
        // a test has already stopped or dismissed the module.
        module.stop();
    }

    @Test
    public void startAnswersOnLoopbackOnlyAndStopAndDismissCloseThePort() throws IOException {
        assertEquals("200 text/html The local server is runing", get("/"));
        assertRefused("127.0.0.2");
        module.stop();
        assertRefused("127.0.0.1");
        module.start(new JSONObject(), null);
        // Any path that is not found in the folder still gets the same banner as the root.
        assertEquals("200 text/html The local server is runing", get("/favicon.ico"));
        module.dismiss();
        assertRefused("127.0.0.1");
    }

    @Test
    public void servesTheDownloadsFolderAndNothingOutsideIt() throws IOException {
        write("v/list.m3u8", "#EXTM3U");
        write("v/1.ts", "segment");
        write("v/cover.jpg", "jpeg");
        // This file lands one level above downloads, so a request with an encoded ".." must answer
        // 403 instead of serving it.
        write("../outside.txt", "secret");
        assertEquals("200 application/vnd.apple.mpegurl #EXTM3U", get("/v/list.m3u8"));
        assertEquals("200 video/mp2t segment", get("/v/1.ts"));
        assertEquals("200 application/octet-stream jpeg", get("/v/cover.jpg"));
        assertEquals("403 text/html FORBIDDEN", get("/..%2Foutside.txt"));
        assertEquals("404 text/html NOT_FOUND", get("/v/2.ts"));
    }

    @Test
    public void ixkKeysAreDecryptedWhenLongElsePassedTrimmed() throws IOException {
        write("long.ixk", KEY);
        write("short.ixk", " plainkey \n");
        // The long stored value is decrypted to its plain key, while the short value is passed
        // back with its surrounding whitespace trimmed.
        assertEquals("200 text/plain 0123456789abcdef", get("/long.ixk"));
        assertEquals("200 text/plain plainkey", get("/short.ixk"));
    }

    @Test
    public void missingAppPathsComeFromTheAppAssets() throws IOException {
        // the stand-in control file holds the app id on its first line
        assertEquals("200 text/html <p>hybrid page</p>\n", get("/alnotia/index.html"));
        // A path under the app folder that is in neither downloads nor the assets gets 404.
        assertEquals("404 text/html NOT_FOUND", get("/alnotia/missing.html"));
    }

    @Test
    public void proxiedPlaylistPointsItsKeyAtDecodeAndCompletesPaths() throws IOException {
        write("key.txt", KEY);
        write("list.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + BASE + "/key.txt\"\n#EXTINF:10,\n/seg/1.ts\n");
        // The origin query makes the server fetch the playlist from itself and rewrite it.
        String playlist = get("/?origin=" + BASE + "/list.m3u8");
        assertTrue(playlist, playlist.startsWith("200 application/vnd.apple.mpegurl #EXTM3U"));
        // The relative segment line "/seg/1.ts" comes back prefixed with BASE.
        assertTrue(playlist, playlist.endsWith("\n" + BASE + "/seg/1.ts"));

        // The group captures everything after BASE in the rewritten key URI, which now points at
        // the decode endpoint.
        Matcher uri = Pattern.compile("URI=\"" + BASE + "(/\\?decode=.*)\"").matcher(playlist);
        assertTrue(playlist, uri.find());
        assertEquals("200 text/plain 0123456789abcdef", get(uri.group(1)));
        // A decode of a file that does not exist reports 500 with a text/plain body.
        assertEquals("500 text/plain Request failed", get("/?decode=" + BASE + "/missing.txt"));
    }

    /**
     * Names are resolved against downloads and missing parent folders are created, so "v/1.ts"
     * creates v first.
     */
    private void write(String name, String content) throws IOException {
        File file = new File(downloads, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The result reads, for example, "404 text/html NOT_FOUND"; statuses of 400 and above are read
     * from the error stream, because getInputStream throws for them.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        int status = connection.getResponseCode();
        try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + connection.getContentType() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The check passes only when the connection attempt throws ConnectException; a successful
     * connect fails the test.
     */
    private static void assertRefused(String host) throws IOException {
        try (Socket socket = new Socket(host, 23977)) {
            fail("the port still answers on " + host);
        } catch (ConnectException expected) {
        }
    }
}
