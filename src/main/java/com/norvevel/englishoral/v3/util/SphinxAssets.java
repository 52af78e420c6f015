/*
 * Walks the models folder under oral_android/assets in the working directory. For each file it
 * writes a sibling ".md5" file holding the digest from Util.md5File. It also lists each file's
 * path, relative to the assets folder, one per line in assets.lst.
 */
package com.norvevel.englishoral.v3.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 执行此工具类之前需要将语音识别的声音、语言模型放到assets目录中
 * 本工具用来计算他们的MD5值，并生成assets.lst文件列表
 */
public class SphinxAssets {
	
	public static void main(String[] args) throws IOException {
		File assetsDir = new File(System.getProperty("user.dir") + "/oral_android/assets");
		// The trailing separator lets listFile strip the whole prefix, so
		// ".../assets/models/a.dic" is listed as "models/a.dic".
		assetDirPath = assetsDir.getPath() + File.separator;
		File modelDir = new File(assetsDir, "models");
		listFile(modelDir);
		FileOutputStream out = new FileOutputStream(new File(assetsDir, "assets.lst"));
		out.write(sb.toString().getBytes("utf-8"));
		out.close();
	}
	
	static String assetDirPath;
	
	static StringBuilder sb = new StringBuilder();
	
	public static void listFile(File f) throws IOException {
		// Skipping ".md5" names keeps digests from an earlier run out of the list and stops them
		// getting digest files of their own.
		if(f.isFile() && !f.getName().endsWith(".md5")) {
			String md5 = Util.md5File(f);
			File md5File = new File(f.getParentFile(), f.getName() + ".md5");
			FileOutputStream out = new FileOutputStream(md5File);
			out.write(md5.getBytes("utf-8"));
			out.close();
			// Backslashes become "/" so a Windows path such as models\en\a.dic is listed as
			// models/en/a.dic.
			sb.append(f.getPath().replace(assetDirPath, "").replaceAll("\\\\", "/")).append("\n");
		} else if(f.isDirectory()) {
			File[] files = f.listFiles();
			for(File ff : files) {
				listFile(ff);
			}
		}
	}

}
