package net.garvolor.common.fastdfs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.web.multipart.MultipartFile;

public class DFSUtils {

	/**
	 * Copies a local file to the target, creating the parent directories first.
	 * 
	 * @param source
	 * @param target
	 * @throws IOException
	 */

	public static void store(File source, final File target) throws IOException {
		// The target needs a parent path; for a bare file name getParentFile() is null.
		checkDirAndCreate(target.getParentFile());
		FileUtils.copyFile(source, target);

	}

	/**
	 * Uploads a local file to FastDFS.
	 * 
	 * @param path local file path
	 * @return FastDFS url of the uploaded file
	 */
	public static String store(String path) throws Exception {
		return new RsFastdfsTools().upload(path);
	}
	public static void store(MultipartFile source, final File target) throws IOException {
		checkDirAndCreate(target.getParentFile());
		source.transferTo(target);

	}

	/**
	 * Creates all missing ancestors as well; an existing directory is left untouched.
	 */
	public static void checkDirAndCreate(File targetDir) {
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

	}
}
