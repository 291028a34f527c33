/*
 * Provides voice, picture and resource directories under the app's files directory, and writes
 * received bytes into them.
 */
package net.galvelix.service.cache;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 本地文件目录，位于应用的 files 目录下
 */
public class FileCacheUtils {
	public static String getChatVoicePath() {
		return dir("voice");
	}

	public static String getChatPicPath() {
		return dir("pic");
	}

	public static String getResourcePath() {
		return dir("res");
	}

	private static String dir(String name) {
		File dir = new File(EbCache.getInstance().getContext().getFilesDir(), name);
		// Runs on every lookup, so a removed directory is recreated. The result of mkdirs is not
		// checked.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 把收到的字节存为目录下的文件，返回其路径
	 */
	public static String writeFile(String dir, String name, byte[] data) {
		File file = new File(dir, name);
		try {
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			LogUtils.e("保存文件失败！", e);
		}
		// The path is returned even when the write failed and was only logged. Files.write
		// replaces an existing file of the same name.
		return file.getAbsolutePath();
	}
}
