/*
 * Holds account fields taken from a JWT, using plain getters and setters with no checks. String
 * fields read null until they are set.
 */
package com.pn.sdk.bean;

/**
 * JWT 中的用户信息（PnJwtUtil.parseJwt）
 */
public class PnAccountInfo {

    private String jwt;
    private String uid;
    private String iat;
    private String guid;
    private String appid;
    private String exp;
    private String vfp;
    private String identifier;
    private String provider;
    private String tapdbid;
    private String idmd5;
    /**
     * An int, so an age that was never set reads 0, the same as a set age of 0.
     */
    private int age;
    /**
     * Also an int that reads 0 until setGuest is called.
     */
    private int guest;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIat(String iat) {
        this.iat = iat;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public void setVfp(String vfp) {
        this.vfp = vfp;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTapdbid() {
        return tapdbid;
    }

    public void setTapdbid(String tapdbid) {
        this.tapdbid = tapdbid;
    }

    public String getIdmd5() {
        return idmd5;
    }

    public void setIdmd5(String idmd5) {
        this.idmd5 = idmd5;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGuest() {
        return guest;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }
}
