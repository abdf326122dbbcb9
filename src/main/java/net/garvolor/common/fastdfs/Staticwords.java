/*
 * Shared constants for the storage client: default image size and author, the pieces for building
 * http URLs, and the client config file name.
 */
package net.garvolor.common.fastdfs;

import java.io.Serializable;

public interface Staticwords extends Serializable {


	// 默认图片宽度
	String FILE_DEFAULT_WIDTH = "120";
	// 默认图片高度
	String FILE_DEFAULT_HEIGHT = "120";
	// 默认作者
	String FILE_DEFAULT_AUTHOR = "ExampleAuthor";
	// URL前缀
	String PROTOCOL = "http://";
	// 分隔符
	String SEPARATOR = ":";
	// Tracker服务器上配置的nginx服务端口
	String TRACKER_NGINX_PORT = "8080";
	String CLIENT_CONFIG_FILE = "fdfs_client.conf";
}
