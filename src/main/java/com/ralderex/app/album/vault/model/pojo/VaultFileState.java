/*
 * Pairs a vault file with a path and a selection flag.
 */
package com.ralderex.app.album.vault.model.pojo;

import java.io.Serializable;

public class VaultFileState implements Serializable {

    public VaultFile file;

    public String path;

    public boolean selected;
}
