/*
 * Recursively collects absolute paths of regular files under a directory into fileList, which
 * keeps growing across calls on the same instance.
 */
package net.garvolor.common.fastdfs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TraversalDir {
	private List<String> fileList = new ArrayList<String>();

	public void bianli(String path) {

		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a non-directory, so nothing is added.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				fileList.add(files[i].getAbsolutePath());
			} else {
				bianli(files[i].getAbsolutePath());
			}
		}
	}

	public List<String> getFileList() {
		return fileList;
	}

}
