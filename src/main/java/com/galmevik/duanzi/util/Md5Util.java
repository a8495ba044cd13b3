/*
 * Computes the MD5 of a file by streaming it through MessageDigest, and renders the digest as
 * uppercase hex via bytesToHex.
 */
package com.galmevik.duanzi.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {
    /**
     * Formats the raw bytes from the digest as an uppercase hex string.
     *
     * @param bytes the raw bytes from the digest.
     * @return the formatted bytes.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf0 before the unsigned shift drops the sign bits of negative bytes.
            // Byte -1 gives 0xF0 >>> 4 = 15 and then 15 for the low nibble, so "FF".
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String getFileMd5(String filePath) {

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            InputStream fis = new FileInputStream(filePath);
            int numRead = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reads in 1024-byte chunks and feeds only the bytes actually read. Any exception,
            // including a missing file, returns null.
            while ((numRead = fis.read(buffer)) > 0) {

                md5.update(buffer, 0, numRead);
            }

            fis.close();
            return bytesToHex(md5.digest());
        } catch (Exception e) {
            System.out.println("error");
            return null;
        }
    }
}
