/*
 * ActiveAndroid model bound to the privacy_folder table; it declares no columns of its own.
 */
package com.ralderex.app.album.vault;

import com.lionmobi.activeandroid.Model;
import com.lionmobi.activeandroid.annotation.Table;

@Table(name = "privacy_folder")
public class PrivacyFolder extends Model {
}
