/*
 * Downloads a stored file from its recorded url and writes it under a local base directory. The
 * directory part of the record's uid is recreated beneath that base.
 */
package net.garvolor.tenant.fdfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.garvolor.tenant.entity.DFSFile;

public class DFSSaveInLocal {
	
	public static void save(DFSFile df,String path) throws Exception{
		//新建url
		String dir=df.getuid().substring(0, df.getuid().lastIndexOf(df.getname()));
		// Runs before any connection is opened or directory created.
		checkRelativePath(dir+df.getname());
		URL url = new URL(df.geturl());
		//打开连接
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(300000);
        //获取输入流
        InputStream inStream = conn.getInputStream();
        File file=new File(path+dir);
        //生成目标目录
        file.mkdirs();
        file=new File(path+dir+df.getname());
        //写入数据
        FileOutputStream output=null;
        try {
        	output=new FileOutputStream(file);
        	byte[] buffer = new byte[1024];
        	int len = 0;
        	while ((len = inStream.read(buffer)) != -1) {
        		output.write(buffer, 0, len);
        	}
        } finally {
        	inStream.close();
        	if (output!=null) {
        		output.close();
        	}
        }
    	System.out.println(path+dir+df.getname() + " has been writen");
	        
	}

	private static void checkRelativePath(String relative) throws IOException {
		// The split covers both slash kinds, so a ".." segment is caught with either separator.
		// Only exact ".." segments are rejected.
		for (String segment : relative.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IOException("Invalid file path: " + relative);
			}
		}
	}

}
