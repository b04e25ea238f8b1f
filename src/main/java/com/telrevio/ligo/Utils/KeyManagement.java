/*
 * Holds four string keys, each equal to its constant's name in lowercase.
 */
package com.telrevio.ligo.Utils;

public class KeyManagement {
    public static final String KEY_RECORD = "key_record";
    public static final String KEY_LISTEN_OWN = "key_listen_own";
    public static final String KEY_LISTEN = "key_listen";
    public static final String KEY_REDO = "key_redo";
}
