package com.pelvomex.officebox.dec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a file into another and back with AES in counter mode, which keeps a file's length, so
 * the cache's readers show the true size. The AES key is the SHA-256 of the key text, so the same
 * text always opens what it encrypted. The counter of an encrypted file starts from the SHA-256 of
 * its place in the cache (its folder's and its own name), so the cached files of other items have
 * key streams of their own.
 */
public class FileCoder {

	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec mKey;

	public FileCoder(String key) {
		mKey = new SecretKeySpec(digest(key == null ? "" : key), "AES");
	}

	private static byte[] digest(String key) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always present.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the encrypted form of in to out, replacing out.
	 */
	public void encrypt(File in, File out) throws Exception {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, out);

		InputStream is = new BufferedInputStream(new FileInputStream(in));
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
			try {
				CipherOutputStream cos = new CipherOutputStream(os, cipher);
				copy(is, cos);
				cos.close();
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Writes the plain form of the encrypted file in to out, replacing out. in is read where
	 * encrypt wrote it.
	 */
	public void decrypt(File in, File out) throws Exception {
		InputStream is = new BufferedInputStream(new FileInputStream(in));
		try {
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, in);

			// The plain bytes go to a temporary file first, so a failed read leaves no
			// half-written copy under the real name.
			File tmp = new File(out.getPath() + ".part");
			OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					byte[] plain = cipher.update(buf, 0, n);
					if (plain != null)
						os.write(plain);
				}
				os.write(cipher.doFinal());
			} catch (Exception e) {
				os.close();
				tmp.delete();
				throw e;
			}
			os.close();
			if (out.exists())
				out.delete();
			if (!tmp.renameTo(out)) {
				tmp.delete();
				throw new IOException("cannot write " + out);
			}
		} finally {
			is.close();
		}
	}

	private Cipher cipher(int mode, File encrypted) throws Exception {
		File folder = encrypted.getAbsoluteFile().getParentFile();
		byte[] iv = Arrays.copyOf(digest((folder == null ? "" : folder.getName()) + "/" + encrypted.getName()), IV_LENGTH);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, mKey, new IvParameterSpec(iv));
		return cipher;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1) {
			os.write(buf, 0, n);
		}
	}
}
