// Stand-in for vivo's ad SDK: a load or play error. failNextLoad is for tests only.
package com.vivo.mobilead.unified.base;

public class VivoAdError {
    private static VivoAdError sNextLoadError;

    private final int code;
    private final String msg;

    public VivoAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "VivoAdError{code=" + code + ", msg=" + msg + "}";
    }

    /** Tests only: the next loadAd of any ad fails with this error instead of filling. */
    public static synchronized void failNextLoad(int code, String msg) {
        sNextLoadError = new VivoAdError(code, msg);
    }

    /** Called by each loadAd of the stand-in; null means the load fills. */
    public static synchronized VivoAdError takeNextLoadError() {
        VivoAdError error = sNextLoadError;
        sNextLoadError = null;
        return error;
    }
}
