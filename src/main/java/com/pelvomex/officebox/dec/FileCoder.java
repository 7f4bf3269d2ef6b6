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
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a file into another and back with AES (CBC, PKCS5 padding). The AES key is the
 * SHA-256 of the key text, so the same text always opens what it encrypted. Each encrypted file
 * starts with its own random 16-byte IV.
 */
public class FileCoder {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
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
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));

		InputStream is = new BufferedInputStream(new FileInputStream(in));
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
			try {
				os.write(iv);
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
	 * Writes the plain form of the encrypted file in to out, replacing out. A file that was not
	 * made by encrypt with the same key throws.
	 */
	public void decrypt(File in, File out) throws Exception {
		InputStream is = new BufferedInputStream(new FileInputStream(in));
		try {
			byte[] iv = new byte[IV_LENGTH];
			int read = 0;
			while (read < IV_LENGTH) {
				int n = is.read(iv, read, IV_LENGTH - read);
				if (n < 0)
					throw new IOException("not an encrypted file: " + in);
				read += n;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));

			// The plain bytes go to a temporary file first, so a wrong key or a damaged file
			// leaves no half-written copy under the real name.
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

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1) {
			os.write(buf, 0, n);
		}
	}
}
