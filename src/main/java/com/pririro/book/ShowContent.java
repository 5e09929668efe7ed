/*
 * Loads a text from disk or from the app's assets and, when it begins with the marker from
 * decode(106), decrypts the rest with the key in MainActivity. ContentStore.load supplies the
 * path, so a saved file wins over the bundled asset of the same name.
 */
package com.pririro.book;

import static app.strings.StringDecoder.decode;

import android.content.Context;
import android.util.Base64;

import com.pririro.book.lib.App;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ShowContent {

	// Text of a file (absolute path) or an asset; what Purchease.encrypt wrote comes back decrypted
	public static String readContent(String path, Context context) {
		// An absolute path, as ContentStore.load gives for a saved file, is read from disk; any
		// other name opens an asset.
		try (InputStream in = path.startsWith("/") ? new FileInputStream(path)
				: context.getAssets().open(path)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop copies until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			String text = bytes.toString(decode(81));
			// Text without the marker comes back unchanged, so plain assets need no decryption.
			if (!text.startsWith(decode(106)))
				return text;

			Cipher cipher = Cipher.getInstance(decode(83));
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
					MainActivity.encryptionKey.getBytes(), decode(82)));
			// The marker is cut off before Base64 decoding, since only the text after it is cipher
			// text.
			byte[] encrypted = Base64.decode(text.substring(decode(106).length()), Base64.DEFAULT);
			return new String(cipher.doFinal(encrypted), decode(81));
		} catch (Exception e) {
			App.log("Could not read " + path + ": " + e);
			// Any failure, a missing asset and a bad cipher text alike, gives an empty string
			// instead of throwing.
			return "";
		}
	}
}
