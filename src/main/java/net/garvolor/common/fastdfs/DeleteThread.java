package net.garvolor.common.fastdfs;

public class DeleteThread implements Runnable {
	private String gn;
	private String fn;
	private String url;

	public DeleteThread(String FastdfsUrl) {
		SplitPath sp = new SplitPath(FastdfsUrl);
		sp.splitFastDFSpath();
		this.gn = sp.getgroupName();
		this.fn = sp.getremoteFileName();
		this.url = FastdfsUrl;
	}

	@Override
	public void run() {
		try {

			int i = FMUsePool.deleteFile(gn, fn);
			if (i == 0)
				System.out.println(this.url + " has been deleted!!");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Could not delete zhe file : " + url);

		}

	}

}
