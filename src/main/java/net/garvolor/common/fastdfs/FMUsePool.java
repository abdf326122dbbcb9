/*
 * Deletes files from FastDFS while reusing tracker connections across calls. deleteFile borrows a
 * connection through take, hands it to a StorageClient for the delete, and puts it back in the
 * static queue whether or not the delete threw. take reuses a queued connection only while it
 * still answers an active test; otherwise it opens a new one.
 */
package net.garvolor.common.fastdfs;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

public class FMUsePool {

	private static final BlockingQueue<TrackerServer> pool = new LinkedBlockingQueue<TrackerServer>();

	/**
	 * Deletes a file from FastDFS on a pooled tracker connection.
	 * 
	 * @return 0 when deleted, else FastDFS's error code
	 */
	public static int deleteFile(String groupName, String remoteFileName) throws Exception {
		TrackerServer trackerServer = take();
		try {
			return new StorageClient(trackerServer, null).delete_file(groupName, remoteFileName);
		} finally {
			pool.offer(trackerServer);
		}
	}

	private static TrackerServer take() throws Exception {
		// poll never waits. On an empty queue it yields null, and a fresh connection is opened
		// below.
		TrackerServer trackerServer = pool.poll();
		try {
			if (trackerServer != null && ProtoCommon.activeTest(trackerServer.getSocket())) {
				return trackerServer;
			}
		} catch (IOException e) {
			// a broken connection is closed below
		}
		if (trackerServer != null) {
			trackerServer.getSocket().close();
		}
		ClientGlobal.init(Staticwords.CLIENT_CONFIG_FILE);
		return new TrackerClient().getConnection();
	}
}
