package com.alnotia.server;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 基于NanoHttpd实现的本地服务器,提供本地文件、assets中的文件,并代理及解密m3u8相关请求.
 * </p>
 *
 */
public class SimpleServer extends NanoHTTPD {
    private static final String TAG = "SimpleServer";

    //本地文件根目录
    private static String WEBROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Passphrase that decryptAES turns into the AES key and IV, both for the decode branch and for
     * local files ending in ixk.
     */
    private static final String secret="YOUR_AES_SECRET";

    /**
     * Replaced in the constructor by the appid read from the bundled config, or by an empty string
     * if none is found; it names the assets fallback folder.
     */
    public static String AppId="alnotia";
    /**
     *  Constructs an HTTP server on given port
     * @param port
     * @throws IOException
     */
    public SimpleServer(int port, String webroot) throws IOException {
        // Binding to the loopback address means only clients on the same device can connect.
        super("127.0.0.1", port);
        SimpleServer.WEBROOT=webroot;
        // getAppId runs on every construction and overwrites the shared static value.
        AppId=this.getAppId();
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
        header.get("host").equalsIgnoreCase("127.0.0.1");

        // Base URL of this server as the client reached it, used to point rewritten key URIs back
        // here.
        String host = "http://"+header.get("host")+"/";
        String filePath; 
        
        // Strips the leading slash, so a request for the root gives an empty name.
        String fileName=uri.substring(1); 
        String realOrigin=parameters.get("origin");
        // Scheme, host and port of the origin, prefixed to root-relative playlist lines; it is
        // empty when no origin is given.
        String originHost=getHost(realOrigin);

        String decodeOrigin=parameters.get("decode");

        String mime = "application/vnd.apple.mpegurl";


        //处理代理端请求
        if(realOrigin != null){
            // The origin branch is checked first, so a request carrying both origin and decode is
            // handled as a playlist proxy. Every URI=" attribute is rewritten to
            // host?decode=<original>, so the player fetches keys through the decode branch.
            try {
                String content=getRequest(realOrigin);
                //密钥地址改为经本地服务解密
                content= content.replace("URI=\"","URI=\""+host+"?decode=");
                //以/开头的相对路径补全为源站地址

                Pattern p=Pattern.compile("\n/");
                Matcher m=p.matcher(content);
                // Only lines that start with / after a newline are rewritten, so /seg/1.ts becomes
                // originHost/seg/1.ts, while the very first line and paths without a leading slash
                // stay unchanged.
                content=m.replaceAll("\n"+originHost+"/");


                return newFixedLengthResponse(Status.OK, mime, content);
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Request failed");
            }
        }

        //处理被加密的请求
        if(decodeOrigin != null){
            // If the fetch fails, res stays null, res.getBytes throws inside the next try, and the
            // request ends as a 500 with Request failed.
            String res=null;
            try {
                res =getRequest(decodeOrigin);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String decodeData="Request failed";
            try {
                // The body is Base64-decoded here and again inside decryptAES, so the key text is
                // expected to be Base64 of a Base64 string.
                decodeData=decryptAES(new String(Base64.decode(res.getBytes(),Base64.DEFAULT)),secret);
            }catch (Exception e){
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", decodeData);
            }

            return newFixedLengthResponse(Status.OK, "text/plain", decodeData);
        }



        // A root or favicon request returns a fixed status text without touching the file system.
        if(fileName.equalsIgnoreCase("favicon.ico") || fileName.equalsIgnoreCase("")){
            return newFixedLengthResponse(Status.OK, "text/html", "The local server is runing");

        }else{
            filePath = WEBROOT + uri;

            File file = new File(filePath);
            // The check runs before exists, so paths that escape the root through .. or symlinks
            // are refused whether or not they exist.
            if (!isInsideWebroot(file)) {
                return newFixedLengthResponse(Status.FORBIDDEN,"text/html","FORBIDDEN");
            }
            //如果指定的文件不存在则从assets中读取
            if (!file.exists()) {
                // Only missing paths whose full path, WEBROOT included, contains alnotia fall back
                // to assets; other missing paths get a 404.
                if(filePath.indexOf("alnotia")!=-1){
                    // With AppId A and uri /p/index.html, the resource becomes
                    // /assets/apps/A/www/hybrid/html/p/index.html.
                    filePath = "/assets/apps/"+SimpleServer.AppId+"/www/hybrid/html"+filePath.replaceAll(WEBROOT,"");
                    mime=URLConnection.guessContentTypeFromName(WEBROOT + uri);
                    InputStream input=getClass().getResourceAsStream(filePath);

                    if(input == null){
                        return newFixedLengthResponse(Status.NOT_FOUND,"text/html","NOT_FOUND");
                    }

                    try {

                        return newFixedLengthResponse(Status.OK, mime, input,input.available());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return newFixedLengthResponse(Status.NOT_FOUND,"text/html","NOT_FOUND");
                }

                return newFixedLengthResponse(Status.NOT_FOUND,"text/html","NOT_FOUND");
            }else{
                // The suffix checks have no dot, so any path ending in these letters matches, and
                // m3u8 is tested before ts.
                if (filePath.endsWith("m3u8")) {
                    mime = "application/vnd.apple.mpegurl";
                } else if (filePath.endsWith("ts")) {
                    mime = "video/mp2t";
                } else if (filePath.endsWith("ixk")) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        BufferedReader reader=new BufferedReader(new FileReader(file));
                        String line=reader.readLine();
                        while(line!=null){
                            // A separator is prepended to every line, the first included, so the
                            // length below counts one separator per line.
                            builder.append(System.lineSeparator()+line);
                            line=reader.readLine();
                        }
                        reader.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // With a one-character separator, a single 16-character line gives 17 and is
                    // returned as trimmed plain text, while a 17-character line gives 18 and is
                    // decrypted.
                    if(builder.toString().length()>17){
                        String decodeData=decryptAES(new String(Base64.decode(builder.toString().getBytes(),Base64.DEFAULT)),secret);
                        return newFixedLengthResponse(Status.OK, "text/plain", decodeData);
                    }else{
                        return newFixedLengthResponse(Status.OK, "text/plain", builder.toString().trim());

                    }

                } else {
                    mime = "application/octet-stream";
                }

                FileInputStream input = null;
                try {
                    input = new FileInputStream(filePath);
                    return newFixedLengthResponse(Status.OK, mime, input, input.available());

                } catch (FileNotFoundException e) {
                    // exists() already passed, so this catches paths that cannot be opened as
                    // files, such as directories.
                    return newFixedLengthResponse(Status.FORBIDDEN,"text/html","FORBIDDEN");
                } catch (IOException e) {
                    e.printStackTrace();

                }

                return newFixedLengthResponse(Status.FORBIDDEN,"text/html","FORBIDDEN");
            }


        }

    }


    /**
     * Compares canonical paths, so .. and symlinks are resolved first. The appended separator
     * stops a sibling such as /data/dl2 passing for base /data/dl, and the root itself is
     * accepted. A canonicalisation failure counts as outside.
     */
    private static boolean isInsideWebroot(File file) {
        try {
            String base = new File(WEBROOT).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the session URI directly as an absolute path, not under WEBROOT, and falls back to
     * response404 when opening fails.
     */
    public Response responseFile(IHTTPSession session) {
        try {
            String filePath = session.getUri();
            FileInputStream is = new FileInputStream(filePath);
            return newFixedLengthResponse(Status.OK, "application/octet-stream", is, is.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response404(session, null);
    }

    /**
     * url is concatenated as is, so a null url appears as the text null.
     */
    public Response response404(IHTTPSession session, String url) {
        return newFixedLengthResponse( "<!DOCTYPE html><html><body>Sorry,Can't Found" + url + " !</body></html>\n");
    }


    public static String getHost(String url){
        String res="";
        if(url ==null || url.trim().equals("")){
            return res;
        }
        String regx = "(https?://|)((\\w)+\\.)+\\w+(:\\d+)?";
        Pattern p = Pattern.compile(regx);
        Matcher matcher = p.matcher(url);

        if(matcher.find()){
            res=matcher.group();
        }


        return res;
    }

    //解密
    public static String decryptAES(String source,String secret){
        // openssl enc -aes-256-cbc 格式: 8字节头 + 8字节salt + 密文

        byte[] data = Base64.decode(source.getBytes(),Base64.DEFAULT);
        // The first 8 decoded bytes are a header and are not checked.
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // Yields a 32-byte key and a 16-byte IV from the UTF-8 secret and the salt, with one
            // MD5 round per block.
            final byte[][] keyAndIV = GenerateKeyAndIV(32, 16, 1, salt, secret.getBytes(Charset.forName("Utf-8")), md5);
            SecretKeySpec key = new SecretKeySpec(keyAndIV[0], "AES");
            IvParameterSpec iv = new IvParameterSpec(keyAndIV[1]);

            byte[] encrypted = Arrays.copyOfRange(data, 16, data.length);
            Cipher aesCBC = null;
            try {
                aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            try {
                aesCBC.init(Cipher.DECRYPT_MODE, key, iv);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            // Stays empty when doFinal fails on block size or padding, so a wrong secret or
            // damaged data returns an empty string instead of throwing.
            byte[] decryptedData=new byte[0];
            try {
                decryptedData = aesCBC.doFinal(encrypted);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return new String(decryptedData, Charset.forName("Utf-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when MessageDigest or Cipher reports an unavailable algorithm.
        return "Decrypt Key failed";


    }

    /**
     * Fills a buffer with chained digest blocks and splits it into key and IV. With MD5, key 32
     * and IV 16, requiredLength is (32+16+15)/16*16 = 48, so three blocks are made; bytes 0-31
     * become the key and 32-47 the IV. result[1] stays null when ivLength is 0.
     */
    public static byte[][] GenerateKeyAndIV(int keyLength,int  ivLength,int  iterations,byte[]  salt,byte[]  password,MessageDigest md) {

        int digestLength=md.getDigestLength();
        int  requiredLength = (keyLength + ivLength + digestLength - 1) / digestLength * digestLength;
        byte[] generatedData = new byte[requiredLength];
        int generatedLength = 0;

        try {
            md.reset();

            // Repeat process until sufficient data has been generated
            while (generatedLength < keyLength + ivLength) {

                // Digest data (last digest if available, password data, salt if available)
                if (generatedLength > 0)
                    md.update(generatedData, generatedLength - digestLength, digestLength);
                // Each block hashes the previous block, when there is one, then the password, then
                // only the first 8 salt bytes, so a non-null salt needs at least 8 bytes.
                md.update(password);
                if (salt != null)
                    md.update(salt, 0, 8);
                md.digest(generatedData, generatedLength, digestLength);

                // additional rounds
                for (int i = 1; i < iterations; i++) {
                    md.update(generatedData, generatedLength, digestLength);
                    // Extra rounds rehash the block in place; with iterations 1, as decryptAES
                    // passes, this loop does not run.
                    md.digest(generatedData, generatedLength, digestLength);
                }
                generatedLength += digestLength;
            }



            // Copy key and IV into separate byte arrays
            byte[][] result = new byte[2][];
            // Copies are taken before the finally block zeroes the buffer, so the returned arrays
            // keep their values.
            result[0] = Arrays.copyOfRange(generatedData, 0, keyLength);
            if (ivLength > 0)
                result[1] = Arrays.copyOfRange(generatedData, keyLength, keyLength + ivLength);

            return result;

        } catch (DigestException e) {
            throw new RuntimeException(e);
        }finally {

            // Clean out temporary data
            Arrays.fill(generatedData, (byte)0);
        }
    }

    //获取appId
    public String getAppId(){
        // Joins the lines of the bundled control XML with no separator and returns the first appid
        // attribute value; a missing resource or read error is logged and gives an empty string.
        InputStream inputStream = this.getClass().getResourceAsStream("/assets/data/dcloud_control.xml");
        InputStreamReader inputStreamReader=null;
        BufferedReader reader=null;
        String appId="";
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String line=reader.readLine();
            String configText="";
            while(line!=null){
                configText+=line;
                line=reader.readLine();
            }
            reader.close();
            Log.i(TAG,"configText: "+configText);

            Pattern p=Pattern.compile("appid=\"(.*?)\"");
            Matcher m=p.matcher(configText);
            if(m.find()){
                appId=m.group(1);
            }

        }catch (Exception e){
            Log.e(TAG,e.toString());
        }

        return appId;
    }

    public String getLocalFile(String path){
        return path;
    }

    public String getRequest(String realOrigin) throws IOException {
        // Lines are rejoined with \n, so CRLF endings become \n and the final newline is dropped;
        // IOExceptions reach the caller.
        StringJoiner content = new StringJoiner("\n");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(realOrigin).openStream(), Charset.forName("Utf-8")))) {
            String line = reader.readLine();
            while (line != null) {
                content.add(line);
                line = reader.readLine();
            }
        }
        return content.toString();
    }

}
