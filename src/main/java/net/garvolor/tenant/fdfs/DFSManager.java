/*
 * Keeps files in FastDFS through RsFastdfsTools and mirrors each one as a DFSFile row keyed by
 * UID. Both upload methods look the UID up first. If no row exists, they upload and insert a new
 * row. If a row exists, they upload, then delete the old remote file and update the row. Deletion
 * removes the remote file before the row.
 */
package net.garvolor.tenant.fdfs;

import net.garvolor.common.fastdfs.RsFastdfsTools;
import net.garvolor.tenant.entity.DFSFile;
import net.garvolor.tenant.repository.DFSFileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

public class DFSManager {

	@Autowired 
	private DFSFileRepository dfsFileRepository;
    /**
     * Created together with the manager rather than injected, and shared by every method here.
     */
    private RsFastdfsTools rft=new RsFastdfsTools();
    public boolean uploadFile(MultipartFile multipartFile,String UID,String name,String type,String moudle,String tenant) throws InterruptedException{
    	// The result only says whether the input was non-null; it does not depend on what the
    	// upload returned.
    	boolean flag = false;
      if (multipartFile != null) {
    	  DFSFile f=dfsFileRepository.getDFSFilebyId(UID);
          if (f==null){
        	  DFSFile file= new DFSFile();
        	  file.setId(UID);
        	  file.setmoudle(moudle);
        	  file.setname(name);
        	  file.setType(type);
        	  file.settenant(tenant);
        	  file.seturl(rft.upload(multipartFile));
        	  dfsFileRepository.save(file);
          }
          else {
        	  // The new content is uploaded before the old file is deleted. A null url therefore
        	  // leaves the existing row and remote file as they were.
        	  String url=rft.upload(multipartFile);
        	  if (url!=null){
        		  rft.deletefile(f.geturl());
        		  dfsFileRepository.updateDFSFile(url, tenant, name, type, moudle, UID);
        	  }
          }
    	  flag = true;
      	}
    	return flag;
    }
    
    /**
     * Same insert-or-replace steps and same result rule as the multipart version, but the content
     * is read from a path.
     */
    public boolean uploadFile(String path,String UID,String name,String type,String moudle,String tenant) throws Exception{
      	boolean flag = false;
        if (path != null) {
      	  DFSFile f=dfsFileRepository.getDFSFilebyId(UID);
            if (f==null){
          	  DFSFile file= new DFSFile();
          	  file.setId(UID);
          	  file.setmoudle(moudle);
          	  file.setname(name);
          	  file.setType(type);
          	  file.settenant(tenant);
          	  file.seturl(rft.upload(path));
          	  dfsFileRepository.save(file);
            }
            else {
          	  String url=rft.upload(path);
          	  if (url!=null){
          		  rft.deletefile(f.geturl());
          		  dfsFileRepository.updateDFSFile(url, tenant, name, type, moudle, UID);
          	  }
            }
      	  flag = true;
        	}
      	return flag;
      }
    
	/**
	 * Returns false, touching nothing, when no row exists for UID.
	 */
	public boolean deletFile(String UID){
		DFSFile f=dfsFileRepository.getDFSFilebyId(UID);
		boolean flag = false;
		if (f!=null){
			rft.deletefile(f.geturl());
			dfsFileRepository.delDFSFilebyId(UID);
			flag = true;
		}
		return flag;
	}


	/**
	 * Returns the stored url. When no row exists it prints a message and hands back the UID
	 * itself, so callers always get a non-null string for a non-null UID.
	 */
	public String getFile(String UID){
		DFSFile f=dfsFileRepository.getDFSFilebyId(UID);
		if (f==null){
			System.out.println("没有"+UID+"这个文件或目录！");
			return UID;
		}
		else {
			return f.geturl();
		}
	}

}
