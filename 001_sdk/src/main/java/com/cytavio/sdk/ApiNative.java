/*
 * Declares the JNI entry points: one-time native initialisation and a single numbered-command
 * dispatcher.
 */
package com.cytavio.sdk;

public class ApiNative {
    public static native int nativeInit();
    public static native Object processCmd(int funcid, Object reserved1, Object[] args);
}
