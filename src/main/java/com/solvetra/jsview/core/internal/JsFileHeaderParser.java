package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the jsvmd5/jsvapp blocks found at the tail (or else at the head) of a js file.
 * The jsvmd5 block carries the MD5 string of the content, the jsvapp block carries a json
 * string with the public keys, the encrypted codes and further information.
 * A public key is accepted when its decrypted code equals the MD5 of the content.
 */
public class JsFileHeaderParser {
    /**
     * Output of an extraction; valid turns true once the JSON of the jsvapp block was parsed, even
     * when no key matched the MD5.
     */
    public static class ParseResult {
        public boolean valid;
        public ArrayList<String> publicKeys; // only public keys whose code matches the md5 are collected
        public Bundle info; // the whole information bundle

        public ParseResult() {
            publicKeys = new ArrayList<String>();
            info = new Bundle();
        }
    }

    /**
     * Location of the signature block, filled by parseTail or parseHeader: headerLength stays -1
     * when no block was found and otherwise counts both blocks, fromTail tells whether the block
     * ends the content, and jsonLength is the JSON length declared in the jsvapp block.
     */
    public static class JsvHeaderInfo {
        int headerLength = -1;
        boolean fromTail = true;
        int jsonLength = 0;
    }

    /**
     * Reads only the block described by jsvHeaderInfo and extracts keys against the fileMd5 given
     * by the caller; result is left untouched when the header info is missing, the block has no
     * jsvapp part, the read comes up short, or any exception occurs.
     */
    public static void parseFile(String jsfile, String fileMd5, ParseResult result, JsvHeaderInfo jsvHeaderInfo, boolean includeAppName) {
        if (jsvHeaderInfo == null) {
            Log.e("JsFileHeaderProc", "JsvHeaderBasicInfo is null");
            return;
        }

        // 43 is the length of the jsvmd5 block alone, so there is no jsvapp block
        if (jsvHeaderInfo.headerLength <= 43) {
            Log.d("JsFileHeaderProc", "no public key");
            return;
        }

        byte[] buffer = new byte[jsvHeaderInfo.headerLength];
        try (FileInputStream is = new FileInputStream(jsfile)) {
            if (jsvHeaderInfo.fromTail) {
                // Tail form: skipping to available() minus the block length leaves exactly the
                // block to read, e.g. a 5000-byte file with a 189-byte block is read from offset
                // 4811.
                is.skip(is.available() - jsvHeaderInfo.headerLength);
            }
            // One read must fill the whole buffer; a shorter read abandons the parse rather than
            // parsing a partial block.
            int readBytes = is.read(buffer);
            if (readBytes != jsvHeaderInfo.headerLength) {
                Log.e("JsFileHeaderProc", "File read size mismatch");
                return;
            }

            // The buffer holds just the block, so the block starts at offset 0 for both forms.
            extractKeys(buffer, 0, jsvHeaderInfo, fileMd5, result, includeAppName);
        } catch (Exception e) {
            Log.e("JsFileHeaderProc", "RuntimeUtils.getJsvMd5() failed", e);
        }
    }

    private static void parseHeader(String content,
                                    StringBuffer md5String,
                                    JsvHeaderInfo jsvHeaderInfo) {
        int jsvmd5Start = content.indexOf("/*jsvmd5:");
        int jsvmd5End = content.indexOf("*/");

        int jsvappHeaderLen = 0;
        String jsonStrLen = null;

        do {
            if (jsvmd5Start != 0 || jsvmd5End < 0) {
                break;
            }

            String jsh1Md5 = content.substring(jsvmd5Start + "/*jsvmd5:".length(), jsvmd5End);
            md5String.setLength(0);
            md5String.append(jsh1Md5);
            int jsvappStartPos = jsvmd5End + "*/".length();

            int jsh2IndexPos = content.indexOf("/*jsvapp:", jsvappStartPos);
            if (jsh2IndexPos == jsvappStartPos) {
                jsvappHeaderLen = "/*jsvapp:".length();
                int jsonLenBeginIndex = jsvappStartPos + jsvappHeaderLen;
                String jsonLenParam = content.substring(jsonLenBeginIndex,
                        content.indexOf(":",jsonLenBeginIndex));
                jsonStrLen = jsonLenParam;
                // A length field that is not a decimal number throws NumberFormatException out of
                // this method.
                int jsonStrLenInt = Integer.parseInt(jsonStrLen);
                jsvHeaderInfo.jsonLength = jsonStrLenInt;

                jsvappHeaderLen = jsvappHeaderLen + jsonStrLen.length() + 1;
                jsvappHeaderLen += (jsonStrLenInt + "*/".length());
                jsvappStartPos += jsvappHeaderLen;
            }
            // Without a jsvapp block this is 43, which parseFile treats as having no public key.
            jsvHeaderInfo.headerLength = jsvappStartPos;
            jsvHeaderInfo.fromTail = false;
        } while (false);
    }

    /**
     * Parses the tail form: the jsvmd5 block must take exactly the final 43 characters, fromTail
     * keeps its default of true, and headerLength stays -1 when that check fails.
     */
    private static void parseTail(String content,
                                    StringBuffer md5String,
                                    JsvHeaderInfo jsvHeaderInfo) {
        int fileLen = content.length();
        // the jsvmd5 block is 43 chars: the opening mark, 32 hex digits and the closing mark
        int jsvmd5Pos = fileLen - 43;
        int jsvmd5Start = content.indexOf("/*jsvmd5:", jsvmd5Pos);
        int jsvmd5End = content.indexOf("*/", jsvmd5Pos);

        int jsvappHeaderLen = 0;
        String jsonStrLen = null;

        do {
            if (jsvmd5Start != jsvmd5Pos || jsvmd5End < 0) {
                break;
            }

            String jsh1Md5 = content.substring(jsvmd5Start + "/*jsvmd5:".length(), jsvmd5End);
            md5String.setLength(0);
            md5String.append(jsh1Md5);
            int jsh2IndexPos = jsvmd5Pos - ":jsvapp*/".length();

            if (content.indexOf(":jsvapp*/", jsh2IndexPos) == jsh2IndexPos) {
                // The length is the text after the last ":" in the 10 characters before the
                // closing mark, so it must fit there together with its leading ":".
                String header = content.substring(jsh2IndexPos-10, jsh2IndexPos);
                String jsonLenParam = header.substring(header.lastIndexOf(":")+1);
                jsonStrLen = jsonLenParam;
                int jsonStrLenInt = Integer.parseInt(jsonStrLen);
                jsvHeaderInfo.jsonLength = jsonStrLenInt;

                // opening mark, length, ":", json, ":", length, closing mark
                jsvappHeaderLen = "/*jsvapp:".length() + ":jsvapp*/".length() + jsonStrLen.length() * 2;
                // Example with a 120-char JSON: 9 + 9 + 3 * 2 + 120 + 2 = 146, which gives
                // headerLength 189.
                jsvappHeaderLen += (jsonStrLenInt + 2);
            }
            jsvHeaderInfo.headerLength = 43 + jsvappHeaderLen;
        } while (false);
    }

    /**
     * Finds the block in an in-memory script, hashes everything outside it and extracts matching
     * keys into result. content must hold at least 80 bytes, since both probes take a fixed
     * 80-byte window, decoded with the platform default charset.
     */
    public static void parseBytes(byte[] content, ParseResult result, boolean includeAppName) {
        StringBuffer md5String = new StringBuffer();
        JsvHeaderInfo jsvHeaderInfo = new JsvHeaderInfo();
        String fileEnding = new String(content, content.length - 80, 80);
        parseTail(fileEnding, md5String, jsvHeaderInfo);
        if (jsvHeaderInfo.headerLength == -1) { // read head result
            String fileHead = new String(content, 0, 80);
            parseHeader(fileHead, md5String, jsvHeaderInfo);
        }

        // A block with no jsvapp part (headerLength 43) still reaches extractKeys; the JSON length
        // is then 0, the empty string fails to parse and result stays invalid.
        if (jsvHeaderInfo.headerLength > 0) {
            String fileMd5;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Only the script body is hashed: for the tail form bytes 0 up to length minus
                // headerLength, for the head form the bytes after the block; e.g. 5000 bytes with
                // a 189-byte tail block hash bytes 0 to 4810.
                md.update(content, jsvHeaderInfo.fromTail ? 0 : jsvHeaderInfo.headerLength,
                        content.length - jsvHeaderInfo.headerLength);

                fileMd5 = Md5Util.toHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                Log.e("JsFileHeaderProc", "Md5 get error");
                return;
            }

            // position is where the block starts inside content: length minus headerLength for the
            // tail form, 0 for the head form.
            extractKeys(content, jsvHeaderInfo.fromTail ? content.length - jsvHeaderInfo.headerLength
                            : 0,
                    jsvHeaderInfo, fileMd5, result, includeAppName);
        }
    }

    /**
     * Fills md5String and jsvHeaderInfo from a file's last 80 bytes, falling back to its first 80,
     * so that parseFile can read the block later; empty files and read errors leave jsvHeaderInfo
     * at its defaults.
     */
    public static void readHeaderInfo(String filePath, StringBuffer md5String, JsvHeaderInfo jsvHeaderInfo) {
        byte[] buffer = new byte[80];
        int bytesRead;
        try {
            FileInputStream is = new FileInputStream(filePath);
            is.skip(is.available() - 80);
            bytesRead = is.read(buffer);
            // -1 means empty file
            if (bytesRead <= 0) {
                return;
            }
            String s = new String(buffer, 0, bytesRead);

            parseTail(s, md5String, jsvHeaderInfo);
            is.close();
        } catch (Exception e) {
            Log.e("JsFileHeaderProc", "read tail failed", e);
            return;
        }
        // The head is read only when the tail probe found no jsvmd5 block.
        if (jsvHeaderInfo.headerLength == -1) {
            try {
                FileInputStream is = new FileInputStream(filePath);
                bytesRead = is.read(buffer);
                // -1 means empty file
                if (bytesRead <= 0) {
                    return;
                }
                String s = new String(buffer, 0, bytesRead);

                parseHeader(s, md5String, jsvHeaderInfo);
                is.close();
            } catch (Exception e) {
                Log.e("JsFileHeaderProc", "read header failed", e);
            }
        }
    }

    /**
     * Reads the JSON out of the block starting at position and adds to result each public key
     * whose decrypted code equals fileMd5. PublicKeys and EncryptCodes are paired by index, so
     * EncryptCodes needs at least as many entries; any JSONException ends the call before
     * result.valid is set.
     */
    private static void extractKeys(byte[] buffer, int position, JsvHeaderInfo jsvHeaderInfo,
                                    String fileMd5, ParseResult result, boolean includeAppName) {
        String jsonString = null;
        // The length of the jsvapp block alone.
        int extendLen = jsvHeaderInfo.headerLength - 43;
        if (!jsvHeaderInfo.fromTail) {
            jsonString = new String(buffer,  position + 43 + extendLen - jsvHeaderInfo.jsonLength - 2,
                    jsvHeaderInfo.jsonLength, Charset.forName("UTF-8"));
        } else {
            jsonString = new String(buffer, position + (extendLen - jsvHeaderInfo.jsonLength) / 2,
                    jsvHeaderInfo.jsonLength, Charset.forName("UTF-8"));
        }

        ArrayList<String> publicKeys = new ArrayList<String>();
        ArrayList<String> encryptCodes = new ArrayList<String>();
        try {
            JSONObject headerObject = new JSONObject(jsonString);
            JSONArray publicKeyArray = headerObject.getJSONArray("PublicKeys");
            JSONArray encryptCodeArray = headerObject.getJSONArray("EncryptCodes");

            // decrypt md5 from encrypted codes with public keys
            for (int idx = 0; idx < publicKeyArray.length(); ++idx) {
                String publicKey = publicKeyArray.getString(idx);

                String encryptCode = encryptCodeArray.getString(idx);
                String decryptedCode = RsaDecryptor.decrypt2(publicKey, encryptCode);
                publicKeys.add(publicKey);
                encryptCodes.add(decryptedCode);
            }

            // All other top-level entries go into result.info; the key and code lists are left
            // out.
            putJsonToBundle(headerObject, result.info, true /*filterSpecialKeys*/, includeAppName);
        } catch (JSONException je) {
            Log.e("JsFileHeaderProc", "JSON error,", je);
            return;
        }

        // compare md5 to get the result
        for (int idx = 0; idx < publicKeys.size(); ++idx) {
            String encryptMd5 = encryptCodes.get(idx);
            // Exact String equality, so fileMd5 must use the same hex letter case as the decrypted
            // codes.
            if (encryptMd5.equals(fileMd5)) {
                result.publicKeys.add(publicKeys.get(idx));
            }
        }

        // valid only says the JSON was read; result.publicKeys may still be empty when no code
        // matched.
        result.valid = true;
    }

    /**
     * Copies a JSONObject into a Bundle: strings as strings, objects as nested Bundles built with
     * filtering off, so nested PublicKeys or EncryptCodes entries are kept, and arrays as string
     * lists; other value types such as numbers or booleans are logged and dropped.
     */
    private static void putJsonToBundle(JSONObject object, Bundle bundle,
                                        boolean filterSpecialKeys, boolean includeAppName) throws JSONException {
        Iterator<String> itr = object.keys();

        while (itr.hasNext()) {
            String key = itr.next();

            // ignore special keys
            if (filterSpecialKeys && (("AppName".equals(key) && !includeAppName) || "EncryptCodes".equals(key)
                    || "PublicKeys".equals(key))) {
                continue;
            }

            Object value = object.get(key);

            if (value instanceof String) {
                bundle.putString(key, (String)value);
            } else if (value instanceof JSONObject) {
                Bundle childBundle = new Bundle();
                putJsonToBundle((JSONObject)value, childBundle, false, includeAppName);
                bundle.putBundle(key, childBundle);
            } else if (value instanceof JSONArray) {
                // only string elements of the array are kept
                ArrayList<String> result = new ArrayList<String>();
                collectStrings((JSONArray)value, result);
                bundle.putStringArrayList(key, result);
            } else {
                Log.w("JsFileHeaderProc", "Unknown type of key=" + key);
            }
        }
    }

    /**
     * Each element is read through optString with a null fallback; entries yielding null are
     * skipped and the rest keep their array order.
     */
    private static void collectStrings(JSONArray array, ArrayList<String> result) {
        for (int idx = 0; idx < array.length(); ++idx) {
            String value = array.optString(idx, null);
            if (value != null) {
                result.add(value);
            }
        }
    }
}
