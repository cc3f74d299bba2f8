/*
 * Writes one short text record to a file, replacing what was there before: a numeric code and a
 * package name in hex. Any failure is logged and not rethrown, and the writer is closed in every
 * case.
 */
package com.ralderex.app.album.vault.storage;

import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.io.FileWriter;

public class DataRecordWriter {

    // Record layout: 4-digit code, 4-digit length of the hex data, then the hex-encoded bytes.
    public static void saveFileDataRecord(int dataCode, String packageName, File dataFile) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(dataFile);

            // Left-pads with zeros and keeps the last four characters, so 7 gives "0007" while
            // 12345 gives "2345".
            String codeString = "0000" + dataCode;
            writer.write(codeString.substring(codeString.length() - 4, codeString.length()));

            StringBuffer nameBuffer = new StringBuffer();
            byte[] bytes = packageName.getBytes();
            for (byte aByte : bytes) {
                // A byte such as 'a' (97) gives "61". A negative byte gives "ffffffc3"; the last
                // two digits, "c3", are still its correct value.
                String hexString = "00" + Integer.toHexString(aByte);
                nameBuffer.append(hexString.substring(hexString.length() - 2, hexString.length()));
            }
            // The count is of hex characters, two per byte, so a 5-byte name gives "0010". Counts
            // above 9999 lose their leading digits.
            String dataLengthString = "0000" + nameBuffer.length();
            writer.write(dataLengthString.substring(dataLengthString.length() - 4, dataLengthString.length()));

            writer.write(nameBuffer.toString());
            writer.flush();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            MediaFileUtils.close(writer);
        }
    }
}
