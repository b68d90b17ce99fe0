/*
 * Computes MD5 digests of byte arrays, strings, and the middle section of a file, returned as
 * lowercase hex. MessageDigest objects are reused through a pool: each call acquires a free
 * holder, feeds it, and releases it in finally, so two callers never use the same digest at once.
 * Holders are added on demand and never removed here.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

public class Md5Util {
	static class DigestHolder {
		public boolean inUse = false;
		public MessageDigest digest = null;
		
		public DigestHolder() {
			try {
				digest = MessageDigest.getInstance("MD5");
				Log.d("MD5Util", "new md5 MessageDigest=" + Integer.toHexString(System.identityHashCode(digest)));
			} catch (NoSuchAlgorithmException e) {
				Log.e("MD5Util", "No algorithm");
			}
		}
	}
	
	protected static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Reads and writes of the pool and of the inUse flags happen while holding this list's lock.
	 */
	protected static ArrayList<DigestHolder> digestPool = new ArrayList<DigestHolder>();
	
	public static String toHex(byte[] arr) {
		return encodeHexRange(arr, 0, arr.length);
	}
	
	public static String md5Bytes(byte[] bytes) {
		DigestHolder holder = acquireDigest();
		try {
			holder.digest.update(bytes);
			return encodeHex(holder.digest.digest());
		} finally {
			releaseDigest(holder);
		}
	}
	
	public static String md5String(String str) {
		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// that encoding.
		return md5Bytes(str.getBytes());
	}
	
	// header-length and footer-length are omitted
	public static String md5File(String filePathName, int headerLen, int footerLen) {
		int part = 0;
		byte[] data = new byte[8192];
		DigestHolder holder = acquireDigest();
		try {
			try (FileInputStream ifs = new FileInputStream(filePathName)) {
				ifs.skip(headerLen);
				// After headerLen is skipped, available() minus footerLen bytes are hashed: a
				// 100-byte file with header 10 and footer 6 hashes 84 bytes, offsets 10 through
				// 93.
				int largeLength = ifs.available() - footerLen;
				while (largeLength > 0 && (part = ifs.read(data, 0, Math.min(largeLength, data.length))) > 0) {
					largeLength -= part;
					holder.digest.update(data, 0, part);
				}
				ifs.close();
			} catch (Exception e) {
				Log.e("MD5Util", "FileUtils.getMD5Sum() failed", e);
				// The digest is released in finally; digest() on success resets it, and after a
				// failure the partial input is dropped here.
				holder.digest.reset();
				return null;
			}
			return encodeHex(holder.digest.digest());
		} finally {
			releaseDigest(holder);
		}
	}

	private static void appendHexByte(byte b, StringBuffer sb) {
		// Splits the byte into its high and low nibble, so 0xA5 gives 'a' then '5'; the mask keeps
		// the sign extension of negative bytes out of the index.
		char c0 = hexDigits[(b & 0xf0) >> 4];
		char c1 = hexDigits[b & 0x0f];
		sb.append(c0);
		sb.append(c1);
	}
	
	private static String encodeHex(byte[] bytes) {
		return encodeHexRange(bytes, 0, bytes.length);
	}
	
	private static String encodeHexRange(byte[] bytes, int start, int len) {
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = start; i < start + len; i++) {
			appendHexByte(bytes[i], sb);
		}
		return sb.toString();
	}
	
	/**
	 * Reuses the first holder not in use, or else grows the pool by one; the flag is set under the
	 * pool lock, so no two callers get the same holder.
	 */
	private static DigestHolder acquireDigest() {
		synchronized (digestPool) {
			for (DigestHolder dh : digestPool) {
				if (!dh.inUse) {
					dh.inUse = true;
					return dh;
				}
			}
			DigestHolder dh = new DigestHolder();
			digestPool.add(dh);
			dh.inUse = true;
			return dh;
		}
	}
	
	private static void releaseDigest(DigestHolder dh) {
		synchronized (digestPool) {
			dh.inUse = false;
		}
	}
}
