/*
 * Holds one process-wide switch that anyone can set; it starts as true.
 */
package com.ralderex.app.album.vault.storage;

public class PrivacyFlags {

    public static boolean enabled = true;
}
