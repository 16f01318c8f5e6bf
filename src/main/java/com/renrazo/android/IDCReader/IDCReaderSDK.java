/*
 * Wraps the native Util library: it loads once when the class initialises, Init gives the native
 * side the sdseslib folder on external storage, and unpack passes photo and licence bytes to the
 * native decoder and returns its int status unchanged.
 */
package com.renrazo.android.IDCReader;

import android.os.Environment;
import android.util.Log;

/**
 * Util动态库的JAVA接口类，用于调用相应的JNI方法
 * 
 */
public class IDCReaderSDK {

    private static final String TAG = "unpack";

    /*
     * 装载Util动态库
     */
    static {
        Log.w("ComShell", "loadLibrary Util");
        // If the library is not found, this throws UnsatisfiedLinkError and the class fails to
        // initialise.
        System.loadLibrary("Util");
    }

    /**
     * 初始化函数，使用存储卡目录下的sdseslib目录进行初始化
     * 
     * @return 初始化结果
     */
    public static int Init() {
        String filePath = Environment.getExternalStorageDirectory() + "/sdseslib";
        return wltInit(filePath);
    }

    /**
     * 接口一：解压照片，调用JNI函数wltGetBMP
     * 
     * @param wltdata 照片数据
     * @param licdata 授权数据
     * @return 解压结果
     */
    public static int unpack(byte[] wltdata, byte[] licdata) {
        return wltGetBMP(wltdata, licdata);
    }

    public static native int wltInit(String path);

    public static native int wltGetBMP(byte[] wltdata, byte[] licdata);
}
