/*
 * Encrypts a string into a file and decrypts a file back into a string with AES in CBC mode and
 * PKCS5 padding. decryptCipher and encryptCipher each build a fresh Cipher from the same fixed key
 * and IV literals, so text written by writeEncrypted can be read back by readDecrypted. Each read
 * or write opens and closes its own streams, and no state is shared between calls.
 */
package com.zalrilio.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCipher {
	public static Cipher decryptCipher() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher=  Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// The key and IV bytes come from the UTF-8 encoding of the literals; init rejects a key
		// whose byte length AES does not accept and an IV that is not one 16-byte block.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(")O[NB]6,YF}+efcaj{+oESb9d8>Z\'e9M".getBytes("UTF-8"), "AES"), new IvParameterSpec("L+\\~f4,Ir)b$=pkf".getBytes("UTF-8")));
		return cipher;
	}
	public static Cipher encryptCipher() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher=  Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// Must use the same transformation, key and IV as decryptCipher, or the padding check
		// fails when the file is read back.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(")O[NB]6,YF}+efcaj{+oESb9d8>Z\'e9M".getBytes("UTF-8"), "AES"), new IvParameterSpec("L+\\~f4,Ir)b$=pkf".getBytes("UTF-8")));
		return cipher;
	}
	public static String readDecrypted( File file) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		FileInputStream fi=null;
		CipherInputStream ci=null;
		ByteArrayOutputStream os=null;
		try {
			fi = new FileInputStream(file);
			Cipher cipher=  decryptCipher();
			ci= new CipherInputStream(fi, cipher);
			int read=0;
			byte[] buffer=new byte[1024];
			os = new ByteArrayOutputStream();
			// CipherInputStream returns -1 only at end of stream, after the final block has been
			// unpadded; a read of 0 bytes just loops again.
			while ((read = ci.read(buffer)) >= 0) {
				os.write(buffer, 0, read);
			}
			// The decrypted bytes are decoded with the platform default charset.
			return new String(os.toByteArray());
		}
		finally
		{
			// Streams are closed in reverse order of opening, each null-checked because
			// construction can fail partway; a missing file, for example, leaves all three null.
			if (os!=null) 
				os.close();
			if (ci!=null)
				ci.close();
			if (fi!=null)
				fi.close();
		}
	}

	public static void writeEncrypted(String obj, File file) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		FileOutputStream fo=null;
		CipherOutputStream co=null;
		try {
			// FileOutputStream creates the file or truncates an existing one.
			fo = new FileOutputStream(file);
			Cipher cipher=  encryptCipher();
			co= new CipherOutputStream(fo, cipher);
			// The final padded block is only produced when the cipher stream is closed, so the
			// close in finally is what completes the ciphertext; an empty string still yields one
			// full block of padding.
			co.write(obj.getBytes("UTF-8"));
		}
		finally
		{
			if (co!=null)
				co.close();
			// Closing co already closed fo, so this second close has no further effect.
			if (fo!=null)
				fo.close();
		}
	}
}
