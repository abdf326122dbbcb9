package net.garvolor.common.fastdfs;

public class SplitPath {
	private String path;
	private String groupName;
	private String remoteFileName;

	public SplitPath(String path) {
		this.path = path;
	}

	/**
	 * Splits a FastDFS URL such as http://host:8080/group1/M00/00/00/x.jpg into its group and remote file name.
	 */
	public void splitFastDFSpath() {
		String groupPath = path.substring(path.lastIndexOf("/group") + 1);
		groupName = groupPath.substring(0, groupPath.indexOf("/"));
		remoteFileName = groupPath.substring(groupPath.indexOf("/") + 1);
	}

	public String getgroupName() {
		return groupName;
	}

	public String getremoteFileName() {
		return remoteFileName;
	}

	/**
	 * The uid of a file stored by module, type and name.
	 */
	public static String getNewpath(String moudle, String type, String name) {
		return "/DFSFile/" + moudle + "/" + type + "/" + name;
	}

	/**
	 * The part of a local path from its shareFile folder on, with forward slashes.
	 */
	public static String SplitShareFilePath(String localPath) {
		String path = localPath.replace("\\", "/");
		// "D:\nas\shareFile\DFSFile\a.png" gives "/shareFile/DFSFile/a.png". A path without
		// "/shareFile" throws StringIndexOutOfBoundsException.
		return path.substring(path.indexOf("/shareFile"));
	}
}
