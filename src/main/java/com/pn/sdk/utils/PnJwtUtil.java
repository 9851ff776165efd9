/*
 * Turns a JWT into a PnAccountInfo by base64url-decoding its middle, payload segment and copying
 * the known claims that are present. The token is the one passed in, or the one stored in PnSP
 * under "jwt" when the argument is empty. Errors are logged and swallowed, so the caller always
 * gets an object back, which may be empty or only partly filled.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PnJwtUtil {

    private final static String TAG = "PnSDK PnJwtUtil";

    /**
     * 解析JWT
     */
    public static PnAccountInfo parseJwt(String source_jwt) {
        PnLog.d(TAG, "parseJwt()");

        // 解析
        PnAccountInfo pnSDKPassport = new PnAccountInfo();

        // On any failure the account is still returned, and fields set before the error keep their
        // values.
        try {

            String jwt_tmp = "";

            if (!TextUtils.isEmpty(source_jwt)) {
                PnLog.d(TAG, "使用传入的JWT值。");
                jwt_tmp = source_jwt;
            } else {
                PnLog.d(TAG, "使用SP中的JWT值。");
                // If nothing is stored either, the empty string splits into one part, reading part
                // 1 throws, and an empty account is returned.
                jwt_tmp = (String) PnSP.get("jwt", "");
            }

            // 不在日志中输出JWT原文
            PnLog.d(TAG, "jwt: " + (TextUtils.isEmpty(jwt_tmp) ? "" : "***"));

            JSONObject jsonObject = new JSONObject(decoded(jwt_tmp, 1));
            PnLog.i_permission(TAG, "jwt passport json: " + jsonObject.toString());

            // Set only after the payload has parsed, so a token that cannot be decoded leaves the
            // jwt field unset.
            pnSDKPassport.setJwt(jwt_tmp);

            if (jsonObject.has("uid")) {
                pnSDKPassport.setUid(jsonObject.getString("uid"));
            }

            if (jsonObject.has("iat")) {
                pnSDKPassport.setIat(jsonObject.getString("iat"));
            }

            if (jsonObject.has("guid")) {
                pnSDKPassport.setGuid(jsonObject.getString("guid"));
            }

            if (jsonObject.has("appid")) {
                pnSDKPassport.setAppid(jsonObject.getString("appid"));
            }

            if (jsonObject.has("exp")) {
                pnSDKPassport.setExp(jsonObject.getString("exp"));
            }

            if (jsonObject.has("vfp")) {
                pnSDKPassport.setVfp(jsonObject.getString("vfp"));
            }

            if (jsonObject.has("identifier")) {
                pnSDKPassport.setIdentifier(jsonObject.getString("identifier"));
            }

            if (jsonObject.has("provider")) {
                pnSDKPassport.setProvider(jsonObject.getString("provider"));
            }

            //读取TapDb的UserId
            if (jsonObject.has("tapdbid")) {
                pnSDKPassport.setTapdbid(jsonObject.getString("tapdbid"));
            }

            // Accepts the age as a number or as a numeric string; if neither works, or the string
            // is empty, it stays 0.
            if (jsonObject.has("age")) {
                int age = 0;
                try {
                    age = jsonObject.getInt("age");
                } catch (Exception e) {
                    try {
                        String ageStr = jsonObject.getString("age");
                        if (!TextUtils.isEmpty(ageStr)) {
                            age = Integer.parseInt(ageStr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                pnSDKPassport.setAge(age);
            }

            // Accepts guest as an int or a boolean, storing true as 1 and false as 0. Any other
            // type makes getBoolean throw, the outer catch ends parsing, and idmd5 is never read.
            if (jsonObject.has("guest")) {
                try {
                    pnSDKPassport.setGuest(jsonObject.getInt("guest"));
                } catch (Exception e) {
                    PnLog.d(TAG, "int类型解析guest发生类型异常,boolean类型解析");
                    boolean guest = jsonObject.getBoolean("guest");
                    if (guest) {
                        PnLog.d(TAG, "guest: 1");
                        pnSDKPassport.setGuest(1);
                    } else {
                        pnSDKPassport.setGuest(0);
                        PnLog.d(TAG, "guest: 0");
                    }
                }
            }

            if (jsonObject.has("idmd5")) {
                pnSDKPassport.setIdmd5(jsonObject.getString("idmd5"));
            }

        } catch (Exception e) {
            PnLog.e(TAG, "解析JWT异常！");
            e.printStackTrace();
        }

        return pnSDKPassport;
    }

    /**
     * 解码JWT
     */
    private static String decoded(String JWTEncoded, int index) throws Exception {

        try {
            // The dot is escaped because split takes a regex. For a header.payload.signature
            // token, index 1 is the payload. Only an encoding error becomes an empty string; a
            // missing part or bad base64 propagates to parseJwt.
            String[] split = JWTEncoded.split("\\.");
            return getJson(split[index]);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use in place of '+' and '/'.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
