/*
 * Holds one constant, the key bytes that ShowContent.readContent hands to SecretKeySpec for
 * decrypting.
 */
package com.pririro.book;

public class MainActivity {

	// AES key of the stored book list
	public static final String encryptionKey = "p7Kq2Rv9Lm4Xw1Zs";
}
