/*
 * Keeps named texts in the app's private files directory. save writes UTF-8 bytes; load returns
 * the saved file's absolute path when one exists, else the plain name, which
 * ShowContent.readContent then opens as an asset.
 */
package com.pririro.book.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContentStore {

	Context context;

	public ContentStore(Context context) {
		this.context = context;
	}

	// The path to read: the saved file, else the bundled asset of that name
	public String load(String name) {
		File file = new File(context.getFilesDir(), name);
		// getFilesDir is absolute, so a saved file's path starts with a slash, which is how
		// readContent tells it from an asset name.
		return file.exists() ? file.getPath() : name;
	}

	public void save(String name, String content) {
		// MODE_PRIVATE replaces any earlier content; a failed write is only logged, so the caller
		// cannot tell it happened.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			App.log("Could not save " + name + ": " + e);
		}
	}
}
