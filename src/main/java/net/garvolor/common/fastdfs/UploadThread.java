/*
 * Uploads one local file as a Runnable. geturl gives the URL, which is null before run and after a
 * failed upload.
 */
package net.garvolor.common.fastdfs;

public class UploadThread implements Runnable {
	private String localPath;
	private String url;

	public UploadThread(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public void run() {
		url = new RsFastdfsTools().upload(localPath);
	}

	public String geturl() {
		return url;
	}
}
