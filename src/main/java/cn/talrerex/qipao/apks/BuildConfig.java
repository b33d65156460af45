package cn.talrerex.qipao.apks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
