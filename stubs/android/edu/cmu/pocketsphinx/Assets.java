// Stand-in for pocketsphinx-android's Assets: copies the files that assets/assets.lst lists to the
// app's external files folder when the copy's MD5 differs from the shipped <file>.md5
// (both written by util.SphinxAssets).
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import com.norvevel.englishoral.v3.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Assets {

	/**
	 * Static here and given the context, whereas in pocketsphinx-android syncAssets is an instance
	 * method of an Assets built from the context.
	 */
	public static File syncAssets(Context context) throws IOException {
		AssetManager assets = context.getAssets();
		File dir = context.getExternalFilesDir(null);
		BufferedReader list = new BufferedReader(new InputStreamReader(assets.open("assets.lst"), "UTF-8"));
		String path;
		while ((path = list.readLine()) != null) {
			path = path.trim();
			if (path.length() == 0) {
				continue;
			}
			File file = new File(dir, path);
			BufferedReader md5Reader = new BufferedReader(new InputStreamReader(assets.open(path + ".md5"), "UTF-8"));
			String md5 = md5Reader.readLine();
			md5Reader.close();
			if (file.isFile() && md5 != null && md5.trim().equalsIgnoreCase(Util.md5File(file))) {
				continue;
			}
			file.getParentFile().mkdirs();
			copy(assets.open(path), new FileOutputStream(file));
		}
		list.close();
		return dir;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}
}
