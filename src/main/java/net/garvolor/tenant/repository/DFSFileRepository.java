/*
 * Spring Data JPA repository for DFSFile with String keys, queried by uid, url or moudle. Reads
 * run in read-only transactions on rsPublicTransactionManager. The update and delete methods
 * switch readOnly off and use @Modifying to run JPQL bulk statements.
 */
package net.garvolor.tenant.repository;

import java.util.List;

import net.garvolor.tenant.entity.DFSFile;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

@Transactional(value = "rsPublicTransactionManager", readOnly = true)
public interface DFSFileRepository
        extends JpaRepository<DFSFile, String>, JpaSpecificationExecutor<DFSFile> {
	
	/**
	 * Returns null when nothing matches, which DFSManager uses to choose between insert and
	 * update.
	 */
	@Query("From DFSFile t where t.uid=?1")
	DFSFile getDFSFilebyId(String uid);
	
    @Transactional(readOnly = false)
    @Modifying
    @Query("update DFSFile t set t.url=?1, t.tenant=?2,t.name=?3,t.type=?4,t.moudle=?5 where t.uid=?6") 
    int updateDFSFile(String url, String tenant,String name,String type,String moudle,String uid);
    
    @Transactional(readOnly = false)
    @Modifying
    @Query("delete DFSFile t where t.uid=?1")
    int delDFSFilebyId(String uid);
    
    
    @Query("from DFSFile t where t.moudle=?1")
    Page<DFSFile> queryFilebymoudle(String moudle,Pageable pageable);
    
    /**
     * Same query as the paged form, returning every match.
     */
    @Query("from DFSFile t where t.moudle=?1")
    List<DFSFile> queryFilebymoudle(String moudle);
    
    @Query("from DFSFile t where t.url=?1")
    DFSFile queryFilebyurl(String url);
    
    
}
