package com.vallemex.app;

/**
 * BuildConfig（构建配置）类 —— 由 Gradle 在编译时自动生成
 * 
 * 【什么是 BuildConfig？】
 * BuildConfig 是 Android 构建系统自动生成的一个类，存放常用的构建配置信息。
 * 你不需要手动创建它，Gradle 在编译构建时会自动生成。
 * 
 * 【为什么需要认识它？】
 * 因为你的代码可能需要知道"当前运行的是调试版还是正式版"，
 * 以便做出不同的行为。
 * 
 * 【三种默认常量】
 *   DEBUG         —— 布尔值：当前是否是调试（debug）构建
 *   BUILD_TYPE    —— 字符串："debug" 或 "release"（构建类型）
 *   APPLICATION_ID —— 应用的包名（这里是 "com.vallemex.app"）
 * 
 * 【版本号常量】
 *   VERSION_CODE  —— 版本号（整数）
 *   VERSION_NAME  —— 版本名称（字符串）
 */
public final class BuildConfig {
    /** 当前是否是调试构建（true=调试版，false=正式发布版） */
    public static final boolean DEBUG = false;
    /** 应用包名（唯一标识） */
    public static final String APPLICATION_ID = "com.vallemex.app";
    /** 构建类型："debug" 或 "release" */
    public static final String BUILD_TYPE = "release";
    /** 版本号（整数） */
    public static final int VERSION_CODE = 6;
    /** 版本名称（用户看到的版本号） */
    public static final String VERSION_NAME = "1.2.2";
}
