package net.garvolor.common.fastdfs;

public class FilePathjudge {
	@SuppressWarnings("null")
	public static Boolean judge(String path) {
		Boolean result = null;
		result = path.contains("group");// 必须包含group这个词
		return result;
	}
}
