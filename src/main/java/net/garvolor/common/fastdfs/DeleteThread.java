/*
 * Deletes one stored file off the caller's thread. The constructor splits the URL into group and
 * remote name up front, and run passes them to FMUsePool.deleteFile.
 */
package net.garvolor.common.fastdfs;

public class DeleteThread implements Runnable {
	private String groupName;
	private String remoteFileName;
	private String url;

	public DeleteThread(String FastdfsUrl) {
		SplitPath sp = new SplitPath(FastdfsUrl);
		sp.splitFastDFSpath();
		this.groupName = sp.getgroupName();
		this.remoteFileName = sp.getremoteFileName();
		this.url = FastdfsUrl;
	}

	@Override
	public void run() {
		try {

			// Only a result of 0 is reported as deleted; exceptions are printed, never rethrown.
			int i = FMUsePool.deleteFile(groupName, remoteFileName);
			if (i == 0)
				System.out.println(this.url + " has been deleted!!");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Could not delete zhe file : " + url);

		}

	}

}
