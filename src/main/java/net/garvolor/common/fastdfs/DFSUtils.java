package net.garvolor.common.fastdfs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.web.multipart.MultipartFile;

public class DFSUtils {

	/**
	 * Copies a local file to the target, creating the parent directories first.
	 * 
	 * @param sources
	 * @param targetZip
	 * @throws IOException
	 */

	public static void store(File sources, final File targetZip) throws IOException {
		try {
			checkDirAndCreate(targetZip.getParentFile());
			FileUtils.copyFile(sources, targetZip);
		} catch (IOException e) {
			throw e;
		}

	}

	/// <summary>
	/// upload a local file to FastDFS
	/// </summary>
	/// <param name="path">local file path</param>
	/// <returns>FastDFS url of the uploaded file</returns>
	public static String  store(String path) throws Exception {
		RsFastdfsTools ft = new RsFastdfsTools();
		String url = ft.upload(path);
		return url;
	}
	public static void store(MultipartFile sources, final File targetZip) throws IOException {
		try {
			checkDirAndCreate(targetZip.getParentFile());
			sources.transferTo(targetZip);
		} catch (IOException e) {
			throw e;
		}

	}

	public static void checkDirAndCreate(File targetDir) {
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

	}
}
