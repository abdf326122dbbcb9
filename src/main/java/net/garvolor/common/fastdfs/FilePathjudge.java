/*
 * Accepts any path containing "group" anywhere; null throws.
 */
package net.garvolor.common.fastdfs;

public class FilePathjudge {
	public static Boolean judge(String path) {
		return path.contains("group");// 必须包含group这个词
	}
}
