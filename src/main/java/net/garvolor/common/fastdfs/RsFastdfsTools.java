/*
 * Stores files on FastDFS and builds the HTTP URL they can be fetched from. The local-path and
 * multipart overloads read the whole content into memory, take the extension from the file name,
 * and pass on to the byte-array overload. That overload opens its own tracker connection for each
 * call, uploads with fixed metadata and closes the connection afterwards. Failures are printed and
 * turned into a null URL instead of being thrown.
 */
package net.garvolor.common.fastdfs;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.springframework.web.multipart.MultipartFile;

public class RsFastdfsTools {

	/**
	 * Stores a local file on FastDFS.
	 * 
	 * @return its URL, or null when it could not be stored
	 */
	public String upload(String localPath) {
		File file = new File(localPath);
		try {
			return upload(FileUtils.readFileToByteArray(file), file.getName(), extension(file.getName()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String upload(MultipartFile multipartFile) {
		try {
			return upload(multipartFile.getBytes(), multipartFile.getOriginalFilename(),
					extension(multipartFile.getOriginalFilename()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String upload(byte[] bytes, String name, String ext) {
		TrackerServer trackerServer = null;
		try {
			ClientGlobal.init(Staticwords.CLIENT_CONFIG_FILE);
			trackerServer = new TrackerClient().getConnection();
			NameValuePair[] metaList = { new NameValuePair("width", Staticwords.FILE_DEFAULT_WIDTH),
					new NameValuePair("height", Staticwords.FILE_DEFAULT_HEIGHT),
					new NameValuePair("author", Staticwords.FILE_DEFAULT_AUTHOR) };
			String[] result = new StorageClient(trackerServer, null).upload_file(bytes, ext, metaList);
			// result[0] is the group and result[1] the remote file name. The host in the URL is
			// the tracker connection's address.
			return Staticwords.PROTOCOL + trackerServer.getInetSocketAddress().getHostString() + Staticwords.SEPARATOR
					+ Staticwords.TRACKER_NGINX_PORT + "/" + result[0] + "/" + result[1];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (trackerServer != null) {
					trackerServer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void deletefile(String url) {
		if (FilePathjudge.judge(url)) {
			new DeleteThread(url).run();
		}
	}

	private static String extension(String name) {
		// "photo.tar.gz" gives "gz". With no dot, lastIndexOf is -1, so the whole name is
		// returned.
		return name.substring(name.lastIndexOf(".") + 1);
	}
}
