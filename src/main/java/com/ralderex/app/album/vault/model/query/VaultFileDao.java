/*
 * A lazily created single instance that reads VaultFile rows, either one row by its id or every
 * row in one folder.
 */
package com.ralderex.app.album.vault.model.query;

import com.lionmobi.activeandroid.query.Select;
import com.ralderex.app.album.vault.model.pojo.VaultFile;

import java.util.List;

public class VaultFileDao {

    private static VaultFileDao instance;

    private VaultFileDao() {
    }

    public static VaultFileDao getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new VaultFileDao();
        return instance;
    }

    /**
     * Looks the row up by its _ID key, not by the in-memory fileId field.
     */
    public VaultFile queryForPrivacyFile(long id) {
        return VaultFile.load(VaultFile.class, id);
    }

    public List<VaultFile> selectFileByFolderId(int folderId) {
        // folderId is bound as a query argument; the list holds every matching row and may be
        // empty.
        return new Select().from(VaultFile.class).where("folderId=?", folderId).execute();
    }
}
