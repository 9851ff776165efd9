/*
 * Static helpers for an SDK: URL encoding and decoding with empty-string fallbacks, MD5 hex
 * hashing and the salted signatures built on it, package metadata lookups, a browser launch
 * intent, and file size and MD5 helpers. md5 is the shared building block: getBugReportSig,
 * getSig, getWegamesSig and calcBind all hash concatenations of their inputs with fixed salt
 * strings. getFileMD5String produces the same lowercase hex form through bytesToHexString. The
 * file helpers report failure with -1, "" or null instead of throwing. The public static fields
 * are mutable and shared by every caller in the process.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CometUtility {

    private static final String TAG = "SDK CometUtility";
    public static String defaultLocale = "en";
    private static final String SUCCESS_CODE_INCOMING_SIZE_BIGER = "90004";
    private static final String SUCCESS_CODE_SD_OBB_SIZE_BIGER = "90005";
    public static final String ERRO_CODE_INCOMING_SIZE = "90001";
    private static final String ERRO_CODE_NO_OBB_FILE = "90002";
    private static final String ERRO_CODE_SD_OBB_FILE_SIZE_ERRO = "90003";
    private static final String ERRO_CODE_INCONSISTENT_SIZE = "90006";
    private static final String MD5_ERRO_CODE_NO_OBB_FILE = "80002";
    private static final String MD5_ERRO_CODE_GET_OBB_MD5_VALUE = "80004";
    private static final String MD5_ERRO_CODE_INCONSISTENT_MD5 = "80003";
    public static final String MD5_ERRO_CODE_INCOMING_VALUE = "80001";
    /**
     * 临时存一下
     */
    public static String tempPhoneNumber = "";
    /**
     * Starts empty. Any code can overwrite it, because it is public, static and not final.
     */
    public static String tempCode = "";

    /**
     * Null or empty input gives "". Otherwise the text is form-encoded as UTF-8, for example "a
     * b&c" becomes "a+b%26c".
     */
    public static String urlencode(String data) {
        try {
            if (null == data || data.length() == 0) {
                return "";
            }

            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return data;
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Reverses urlencode, turning "a+b%26c" back into "a b&c". A malformed escape such as "%zz"
     * throws IllegalArgumentException, which the generic catch turns into "".
     */
    public static String urldecode(String data) {
        try {
            if (null == data || data.length() == 0) {
                return "";
            }

            return URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return data;
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Joins the identity fields with "|" and appends a fixed salt. It takes the MD5 hex of that
     * string, appends the timestamp in decimal (for example 123 adds "123"), and hashes again,
     * giving 32 hex characters.
     */
    public static String getBugReportSig(Context ctx, String svrId, String nickname, long timestamp, String appid, String uid, String uname) {
        String key = appid + "|" + svrId + "|" + uid + "|" + uname + "|" + nickname + "|" + "YOUR_BUG_REPORT_SALT";
        return md5(md5(key) + timestamp);
    }

    /**
     * Turns the 16-byte MD5 digest of the UTF-8 bytes into 32 lowercase hex characters. A null
     * string throws NullPointerException.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask maps a signed byte into 0..255. Values below 0x10 produce a single hex
            // digit, so a "0" is added first, and 0x0A becomes "0a".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Signs the URL-decoded text, not the encoded URL. The HMAC-SHA1 key is the UTF-8 bytes of
     * md5(md5(appKey) + salt), a 32-character hex string. Any caught exception, including one from
     * a malformed percent escape, yields "".
     */
    public static String getSig(String url, String m_appKey) {
        try {
            String escape = URLDecoder.decode(url, "UTF-8");
            String appkey = CometUtility.md5(CometUtility.md5(m_appKey) + "YOUR_SIG_SALT");
            SecretKeySpec key = new SecretKeySpec((appkey).getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            byte[] bytes = mac.doFinal(escape.getBytes("UTF-8"));
            // Base64.DEFAULT ends the output with a newline, which trim removes. URL encoding then
            // escapes '+', '/' and '=' as %2B, %2F and %3D.
            String tmp = Base64.encodeToString(bytes, Base64.DEFAULT);
            return URLEncoder.encode(tmp.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // a url with a bad percent escape can't be decoded
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Concatenates post and secret, URL-decodes the result and MD5-hashes it. The hex digest has
     * only 0-9 and a-f, so encoding leaves it unchanged. An IllegalArgumentException from a
     * malformed escape is not caught here and reaches the caller.
     */
    public static String getWegamesSig(String post, String secret) {
        String s = post + secret;
        String tmp = "";
        try {
            String escape = URLDecoder.decode(s, "UTF-8");
            tmp = md5(escape);
            return URLEncoder.encode(tmp.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    public static String getVersion(Activity ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the manifest versionCode, or 0 when the package lookup fails.
     */
    public static int getVersionCode(Activity ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getApplicationLabel(Activity ctx) {
        PackageInfo packInfo;
        try {
            packInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return (String) ctx.getPackageManager().getApplicationLabel(packInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens uri with an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK starts the target as a new
     * task.
     */
    public static void startBrower(Activity context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String scheme = uri.getScheme();
        // A null scheme, as in a relative URI, is treated as not being a file URI.
        boolean explicitMode = scheme != null && scheme.startsWith("file");
        if (explicitMode) {
            // File URIs are sent to one named browser component instead of being resolved
            // implicitly.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        } else {
            intent.addCategory("android.intent.category.BROWSABLE");
        }

        // The activity starts only if some component resolves the intent. When none does, the
        // method returns without error.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * 获取打包签名信息
     */
    public static final String getHashKey(Activity ctx) {
        String HashKey = "";
        try {
            Log.i("bundleID", ctx.getPackageName());
            // Hashes the first signing certificate with "SHA", which is SHA-1, a 20-byte digest.
            // The result is Base64-encoded and trimmed of the trailing newline that Base64.DEFAULT
            // adds.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                HashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                HashKey = HashKey.trim();
                return HashKey;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("facebook", e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook", e.getLocalizedMessage());
        }
        // Reached when there are no signatures or a caught exception occurs.
        return "";
    }

    public static String calcBind(String sid) {
        // Appends a fixed suffix to sid. Locale.CHINESE has no effect on a plain %s.
        String input = String.format(Locale.CHINESE, "%sYOUR_BIND_SALT", sid);
        // Keeps characters at indices 3 through 12 of the 32-character hex digest, which is 10
        // characters.
        return md5(input).substring(3, 13);
    }


    /**
     * 获取传入地址对应文件的信息，包括大小、是否可读
     *
     * @param file     文件
     * @param incomimg 传入的值
     * @return 获取到的文件信息字符串
     */
    private static String getFileInfoStr(File file, String incomimg) {
        // Builds diagnostic text. The null, exists and isFile checks run in that order, so the
        // first failure picks the message.
        if (file == null) {
            return "file is null!";
        }
        if (false == file.exists()) {
            return "file not exists!";
        }
        if (false == file.isFile()) {
            return "file is no File!";
        }

        // The size comes from getFileSize, which reopens the file. The time is the last-modified
        // instant printed through Date.toString.
        return "\nIncomming value" + "：" + incomimg + "\nFile size" + "：" + getFileSize(file) + "\nCan read" + "：" + file.canRead() + "\nFile time" + "：" + new Date(file.lastModified());
    }

    /**
     * 返回文件大小
     *
     * @param file 文件
     * @return 文件大小
     */
    private static long getFileSize(File file) {
        PnLog.d(TAG, "*** getFileSize() ***");
        // -1 is the result when the file is missing, is not a regular file, or opening it throws.
        long fileSize = -1;
        FileChannel fileChannel = null;
        String logHead = "getFileSize()--> ";
        PnLog.d(TAG, logHead + "开始获取文件大小");
        try {
            if (file.exists() && file.isFile()) {
                // The size is read from the stream's FileChannel, and the finally block closes
                // that channel.
                FileInputStream fis = new FileInputStream(file);
                fileChannel = fis.getChannel();
                fileSize = fileChannel.size();
                PnLog.d(TAG, logHead + "SD中obb文件大小：" + fileSize);
                PnLog.d(TAG, logHead + "结束获取文件大小");
            } else {
                PnLog.d(TAG, logHead + "file doesn't exist or is not a file");
            }
        } catch (IOException e) {
            PnLog.d(TAG, logHead + "获得文件大小异常");
            e.printStackTrace();
        } finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                    PnLog.d(TAG, logHead + "fileChannel close");
                } catch (IOException e) {
                    PnLog.d(TAG, logHead + "fileChannel close has exception!");
                    e.printStackTrace();
                }
            }
        }
        return fileSize;
    }

    /**
     * 根据文件路径获取obb文件
     *
     * @param path 文件路径
     * @return 文件对象，存在即返回，不存在即为null
     */
    private static File getFile(String path) {
        PnLog.d(TAG, "*** getFile() ***");

        // Returns null for an empty path, a path that does not exist, or a directory.
        if (TextUtils.isEmpty(path)) {
            PnLog.d(TAG, "getFile()-->" + "文件路径是空值！");
            return null;
        }
        File file = new File(path);

        if (file.exists() && file.isFile()) {
            PnLog.d(TAG, "getFile()-->" + "文件存在");
            return file;
        } else {
            PnLog.d(TAG, "getFile()-->" + "文件不存在！");
            PnLog.d(TAG, "*** getFile() *** end");
            return null;
        }
    }

    /**
     * 根据文件获取md5值
     *
     * @param file 文件
     * @return md5值，正常情况返回值
     */
    private static String getFileMD5String(File file) {
        // Reads the file in 1024-byte chunks, so the whole file is never held in memory. It
        // returns "" when the file is missing or reading fails.
        PnLog.d(TAG, "*** getFileMD5String() ***");
        if (file != null && file.exists()) {
            try {
                PnLog.d(TAG, "getFileMD5String()--> " + "开始解析");
                MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
                InputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int length = -1;
                // read returns -1 at end of stream, which ends the loop. An empty file still
                // yields the 16-byte digest of empty input.
                while ((length = fis.read(buffer, 0, 1024)) > 0) {
                    mMessageDigest.update(buffer, 0, length);
                }
                fis.close();
                PnLog.d(TAG, "getFileMD5String()--> " + "结束解析");
                return bytesToHexString(mMessageDigest.digest());
            } catch (IOException e) {
                PnLog.d(TAG, "getFileMD5String()--> IOException e:");
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                PnLog.d(TAG, "getFileMD5String()--> NoSuchAlgorithmException e:");
                e.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "getFileMD5String()-->" + "传递的file 不存在！");
        }
        return "";
    }

    /**
     * 将字节码转成字符串
     *
     * @param src 要变成字符串的字节码
     * @return 长度大于零返回字节码长度的两倍
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Unlike md5, null or empty input returns null rather than a string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                // append(0) adds the character '0', padding single digits, so {0x0F, (byte) 0xA0}
                // becomes "0fa0".
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
