/*
 * Declares the tenant file operations: paged listing by moudle, uploads from multipart data, bytes
 * or paths, deletion by UID or moudle, export to a local path, and lookups between uid, url and
 * file path.
 */
package net.garvolor.tenant.service;

import net.garvolor.tenant.entity.DFSFile;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public interface DFSService {

	Page<DFSFile> getFilePageList(int page,int size,String moudle);
	
	/**
	 * The MultipartFile and byte[] overloads have equal arity, so a literal null first argument is
	 * ambiguous and must be cast.
	 */
	boolean uploadFile(MultipartFile multipartFile,String UID,String name,String type,String moudle,String tenant) throws Exception;
	
	void uploadFile(byte[] bytes,String UID,String name,String type,String moudle,String tenant) throws Exception;
	
	boolean deletFile(String UID);
	
	boolean uploadallFile(String path,String moudle);
	
	boolean deleteallFile(String moudle);
	
	String getPictureurl(String UID);
	
	@Deprecated
	String uploadFile(String path,String moudle,String tenant) throws Exception;
	
	String uploadFile(MultipartFile multipartFile,String name,String type,String moudle,String tenant)throws Exception;
	
	@Deprecated
	String uploadFile(byte[] bytes,String name,String type,String moudle,String tenant)throws Exception;
	
	String uploadFile(byte[] bytes, String name, String systemname, String tenant)throws Exception;
	
	boolean outallFile(String path);
	
	String getuid(String url);
	
	String getFilePath(String uid);
	
	void synchronization();
}
