/*
 * Unchecked signal that a restore destination already exists.
 */
package com.ralderex.app.album.vault;

public class VaultFileExistsException extends RuntimeException {
}
