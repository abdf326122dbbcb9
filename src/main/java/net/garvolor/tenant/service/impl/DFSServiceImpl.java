/*
 * Stores files either in the distributed store reached through RsFastdfsTools or on a NAS share,
 * and keeps one DFSFile record per stored file in the repository. The fdfs_onoff property, read on
 * each getOnOff call, picks the mode. Remote records hold the url returned by the store, while NAS
 * records hold "-1" and their bytes live at the NAS root joined with the record's id. Most upload
 * overloads first remove any record with the target id through deletFile, then write the bytes and
 * save a fresh record dated now. Lookup methods turn a record back into an HTTP or NAS path, and
 * the four bulk methods (import, delete all, export, synchronization) print a warning and stop
 * unless remote mode is on.
 */
package net.garvolor.tenant.service.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import net.garvolor.common.fastdfs.DFSUtils;
import net.garvolor.common.fastdfs.RsFastdfsTools;
import net.garvolor.common.fastdfs.SplitPath;
import net.garvolor.common.fastdfs.TraversalDir;
import net.garvolor.common.fastdfs.UploadThread;
import net.garvolor.tenant.entity.DFSFile;
import net.garvolor.tenant.fdfs.DFSSaveInLocal;
import net.garvolor.tenant.repository.DFSFileRepository;
import net.garvolor.tenant.service.DFSService;
import net.garvolor.y9.Y9Context;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("dFSService")
public class DFSServiceImpl implements DFSService {

	/**
	 * The field has the same name as its type, so every DFSFileRepository.x(...) call in this
	 * class goes through this injected instance, not a static method.
	 */
	@Autowired
	private DFSFileRepository DFSFileRepository;

	/**
	 * Stays null in this class, so getOnOff reads the property on every call; a non-null value
	 * would make getOnOff always report local (NAS) mode.
	 */
	private String onoff = null;

	/**
	 * Rejects any target that, once made absolute and normalized, is not under the NAS root.
	 * Path.startsWith compares whole name elements, so with root //host/share the id "/m/a.pdf"
	 * passes, while "/../x" or "abc" (giving //host/shareabc) throws IllegalArgumentException. Ids
	 * must therefore begin with a separator.
	 */
	private static File inNas(String naspath, File file) {
		Path base = Paths.get(naspath).toAbsolutePath().normalize();
		if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
			throw new IllegalArgumentException("Invalid file path: " + file.getPath());
		}
		return file;
	}

	/**
	 * A missing or non-"true" property value yields false, meaning NAS mode.
	 */
	public boolean getOnOff() {
		if (onoff == null) {
			String fdfs_onoff = Y9Context.getProperty("fdfs_onoff");
			return Boolean.parseBoolean(fdfs_onoff);
		}
		return false;
	}

	@Override
	public Page<DFSFile> getFilePageList(int page, int rows, String moudle) {
		// Pages are 1-based for callers: page 1 becomes index 0, and rows are ordered newest date
		// first.
		Pageable pageable = new PageRequest(page - 1, rows, new Sort(Sort.Direction.DESC, "date"));
		return DFSFileRepository.queryFilebymoudle(moudle, pageable);
	}

	@Override
	public boolean uploadFile(MultipartFile multipartFile, String UID, String name, String type, String moudle,
			String tenant) throws Exception {
		type = type.toLowerCase();
		// In remote mode an existing record is updated in place rather than deleted and recreated.
		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			// In remote mode a null upload returns false without touching any record.
			if (multipartFile == null) {
				return false;
			}
			DFSFile f = DFSFileRepository.getDFSFilebyId(UID);
			if (f == null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(UID);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				// A null url from the store is saved as is for a new record.
				file.seturl(rft.upload(multipartFile));
				file.setDate(date);
				DFSFileRepository.save(file);
			} else {
				String url = rft.upload(multipartFile);
				// The old remote file is deleted only after the new upload returned a url, so a
				// failed upload leaves the previous file and record intact.
				if (url != null) {
					rft.deletefile(f.geturl());
					DFSFileRepository.updateDFSFile(url, tenant, name, type, moudle, UID);
				}
			}
		} else {
			DFSFile f = DFSFileRepository.getDFSFilebyId(UID);
			if (f == null) {
				String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
						+ Y9Context.getProperty("nas_name");
				// UID is appended directly to the NAS root, without separator conversion, so it
				// must start with a separator to pass inNas.
				File dest = inNas(naspath, new File(naspath + UID));
				DFSUtils.checkDirAndCreate(dest.getParentFile());
				multipartFile.transferTo(dest);
				DFSFile file = new DFSFile();
				Date date = new Date();
				file.setId(UID);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl("-1");
				file.setDate(date);
				DFSFileRepository.save(file);
				return true;
			} else {
				// After the delete the record is gone, so the recursive call takes the new-record
				// branch; its return value is ignored and true is returned.
				deletFile(UID);
				uploadFile(multipartFile, UID, name, type, moudle, tenant);
			}
		}
		return true;
	}

	@Override
	public String uploadFile(MultipartFile multipartFile, String name, String type, String moudle, String tenant)
			throws Exception {
		// Any record already at the derived path is removed first, using whichever mode is
		// current, so a re-upload of the same name replaces it.
		String newpath = SplitPath.getNewpath(moudle, type, name);
		DFSFile f = DFSFileRepository.getDFSFilebyId(newpath);
		if (f != null) {
			this.deletFile(newpath);
		}
		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			if (multipartFile != null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(newpath);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl(rft.upload(multipartFile));
				file.setDate(date);
				DFSFileRepository.save(file);
				return newpath;
			} else {
				// The old record, if any, has already been deleted at this point, so a null upload
				// leaves nothing at newpath.
				return null;
			}
		} else {
			String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
					+ Y9Context.getProperty("nas_name");
			File dest = inNas(naspath,
					new File(naspath + newpath.replaceAll("/", Matcher.quoteReplacement(File.separator))));
			DFSUtils.checkDirAndCreate(dest.getParentFile());
			multipartFile.transferTo(dest);
			DFSFile file = new DFSFile();
			Date date = new Date();
			file.setId(newpath);
			file.setmoudle(moudle);
			file.setname(name);
			file.setType(type);
			file.settenant(tenant);
			file.seturl("-1");
			file.setDate(date);
			DFSFileRepository.save(file);
			return newpath;
		}
	}

	@Override
	public String uploadFile(byte[] file_buff, String name, String type, String moudle, String tenant)
			throws Exception {
		// A MIME-style type is reduced to its subtype and appended to the name: "image/png" with
		// name "logo" gives type "png" and name "logo.png". A type starting with "/" is left
		// unchanged because indexOf must be above 0.
		if (type.indexOf("/") > 0) {
			type = type.substring(type.indexOf("/") + 1);
			name += "." + type;
		}
		type = type.toLowerCase();
		String newpath = SplitPath.getNewpath(moudle, type, name);

		DFSFile f = DFSFileRepository.getDFSFilebyId(newpath);
		if (f != null) {
			this.deletFile(newpath);
		}
		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			if (file_buff != null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(newpath);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl(rft.upload(file_buff, name, type));
				file.setDate(date);
				DFSFileRepository.save(file);
				return newpath;
			} else {
				return null;
			}
		} else {
			String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
					+ Y9Context.getProperty("nas_name");
			File dest = inNas(naspath,
					new File(naspath + newpath.replaceAll("/", Matcher.quoteReplacement(File.separator))));
			// Creates any missing parent directories before the stream is opened; the finally
			// block closes the stream even when write fails.
			dest.getParentFile().mkdirs();

			FileOutputStream out = new FileOutputStream(dest);
			try {
				out.write(file_buff);
			} finally {
				out.close();
			}
			DFSFile file = new DFSFile();
			Date date = new Date();
			file.setId(newpath);
			file.setmoudle(moudle);
			file.setname(name);
			file.setType(type);
			file.settenant(tenant);
			file.seturl("-1");
			file.setDate(date);
			DFSFileRepository.save(file);

			return newpath;
		}
	}

	@Override
	public String uploadFile(String path, String moudle, String tenant) throws Exception {
		File fi = new File(path);
		String name = fi.getName();
		// The type is the text after the last dot: "report.pdf" gives "pdf", while a name with no
		// dot keeps the whole name as its type.
		String type = name.substring(name.lastIndexOf(".") + 1);
		String newpath = SplitPath.getNewpath(moudle, type, name);
		DFSFile f = DFSFileRepository.getDFSFilebyId(newpath);
		if (f != null) {
			this.deletFile(newpath);
		}

		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			if (path != null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(newpath);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl(rft.upload(path));
				file.setDate(date);
				DFSFileRepository.save(file);
				return newpath;
			} else {
				return null;
			}
		} else {
			if (path != null) {
				String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
						+ Y9Context.getProperty("nas_name");
				File dest = inNas(naspath,
						new File(naspath + newpath.replaceAll("/", Matcher.quoteReplacement(File.separator))));
				// The source file is handed to DFSUtils.store with the resolved NAS target.
				DFSUtils.store(fi, dest);

				DFSFile file = new DFSFile();
				Date date = new Date();
				file.setId(newpath);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl("-1");
				file.setDate(date);
				DFSFileRepository.save(file);

				return newpath;
			} else {
				return null;
			}
		}
	}

	@Override
	public boolean deletFile(String UID) {
		DFSFile f = DFSFileRepository.getDFSFilebyId(UID);
		if (f != null) {
			if (!getOnOff()) {
				String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
						+ Y9Context.getProperty("nas_name");
				File file = inNas(naspath,
						new File(naspath + (f.getuid()).replaceAll("/", Matcher.quoteReplacement(File.separator))));
				if (!file.exists()) {
					DFSFileRepository.delDFSFilebyId(UID);
					return false;
				} else if (file.isFile()) {
					DFSFileRepository.delDFSFilebyId(UID);
					return file.delete();
				} else {
					DFSFileRepository.delDFSFilebyId(UID);
					return file.delete();
				}
			} else {
				RsFastdfsTools rft = new RsFastdfsTools();
				System.out.println(f.geturl());
				rft.deletefile(f.geturl());
				DFSFileRepository.delDFSFilebyId(UID);
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean uploadallFile(String path, String moudle) {
		if (!getOnOff()) {
			for (int i = 0; i < 10; i++) {
				System.out.println("请打开分布式文件系统开关！！这个功能只为分布式文件系统服务！！！");
			}
			return false;
		}
		if (path.length() > 0) {
			try {
				DFSFile f = new DFSFile();
				TraversalDir td = new TraversalDir();
				td.bianli(path);
				List<String> allFiles = td.getFileList();
				for (int i = 0; i < allFiles.size(); i++) {
					// Each upload runs on its own thread but is joined at once, so files are
					// uploaded one at a time and up.geturl() is ready when read.
					UploadThread up = new UploadThread(allFiles.get(i));
					Thread upload = new Thread(up);
					upload.start();
					upload.join();
					f.setDate(new Date());
					f.setuid(SplitPath.SplitShareFilePath(allFiles.get(i)).substring(10));
					File fi = new File(allFiles.get(i));
					f.setname(fi.getName());
					f.setType(fi.getName().substring(fi.getName().lastIndexOf(".") + 1));
					f.settenant("-1");
					f.seturl(up.geturl());
					f.setmoudle(moudle);
					DFSFileRepository.save(f);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean deleteallFile(String moudle) {
		if (!getOnOff()) {
			for (int i = 0; i < 10; i++) {
				System.out.println("请打开分布式文件系统开关！！这个功能只为分布式文件系统服务！！！");
			}
			return false;
		}
		// Each record of the module is reloaded by uid before deletion.
		List<DFSFile> list = DFSFileRepository.queryFilebymoudle(moudle);
		for (int i = 0; i < list.size(); i++) {
			String path = list.get(i).getuid();
			DFSFile f = DFSFileRepository.getDFSFilebyId(path);
			if (f != null) {
				if (f.geturl() != null) {
					RsFastdfsTools rft = new RsFastdfsTools();
					System.out.println(f.geturl());
					rft.deletefile(f.geturl());
				} else {
					System.out.println(f.getname() + "该文件没有正确存储导致无效删除操作。");
				}
				DFSFileRepository.delDFSFilebyId(path);
			}
		}
		return true;
	}

	@Override
	public String getPictureurl(String uid) {
		// Returns "" for a missing id, a missing record or a record with an empty name.
		if (uid == null || uid == "") {
			return "";
		}
		DFSFile f = DFSFileRepository.getDFSFilebyId(uid);
		if (f != null && f.getname().length() > 0) {
			if (getOnOff()) {
				// Records kept on the NAS, shown by url "-1", are served under the web context
				// path at /shareFile plus the id, with backslashes turned into forward slashes.
				if (f.geturl().equals("-1")) {
					String fin = File.separator + "shareFile" + uid;
					String ctx = Y9Context.getContextPath();
					ctx += fin;
					return ctx.replaceAll("\\\\", "/");
				} else {
					String fdfs_tracker_nginx_ip_outside = Y9Context
							.getProperty("fdfs_tracker_nginx_ip_outside");
					String fdfs_httpport = Y9Context.getProperty("fdfs_httpport");
					return "http://" + fdfs_tracker_nginx_ip_outside + ":" + fdfs_httpport
							+ (f.geturl()).substring(f.geturl().lastIndexOf("/group"));
				}
			} else {
				String fin = File.separator + "shareFile" + uid;
				String ctx = Y9Context.getContextPath();
				ctx += fin;
				return ctx.replaceAll("\\\\", "/");
			}
		} else {
			return "";
		}
	}

	@Override
	public String getuid(String url) {
		// Throws NullPointerException if no record has this url.
		return DFSFileRepository.queryFilebyurl(url).getuid();
	}

	@Override
	public boolean outallFile(String path) {
		if (!getOnOff()) {
			for (int i = 0; i < 10; i++) {
				System.out.println("请打开分布式文件系统开关！！这个功能只为分布式文件系统服务！！！");
			}
			return false;
		}
		// Exports every record, newest first, into a shareFile folder under the given path; the
		// first exception stops the export and returns false.
		List<DFSFile> list = DFSFileRepository.findAll(new Sort(Sort.Direction.DESC, "date"));
		try {
			for (int i = 0; i < list.size(); i++) {
				DFSFile df = list.get(i);
				DFSSaveInLocal.save(df, path + File.separator + "shareFile");
			}
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}

	@Override
	public String getFilePath(String uid) {
		DFSFile f = DFSFileRepository.getDFSFilebyId(uid);
		// Gives an HTTP url only for records stored remotely while remote mode is on; every other
		// case, including an unknown id, gets the NAS path built from the id itself.
		if (getOnOff() && f != null && !"-1".equals(f.geturl())) {
			String fdfs_tracker_nginx_ip_outside = Y9Context.getProperty("fdfs_tracker_nginx_ip_outside");
			String fdfs_httpport = Y9Context.getProperty("fdfs_httpport");
			return "http://" + fdfs_tracker_nginx_ip_outside + ":" + fdfs_httpport
					+ (f.geturl()).substring(f.geturl().lastIndexOf("/group"));
		} else {
			String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
					+ Y9Context.getProperty("nas_name");
			return naspath + uid.replaceAll("/", Matcher.quoteReplacement(File.separator));
		}
	}

	@Override
	public void synchronization() {
		if (!getOnOff()) {
			for (int i = 0; i < 10; i++) {
				System.out.println("请打开分布式文件系统开关！！这个功能只为分布式文件系统服务！！！");
			}
			return;
		}
		RsFastdfsTools rft = new RsFastdfsTools();
		List<DFSFile> list = DFSFileRepository.findAll();
		for (DFSFile f : list) {
			// only files kept on the NAS or stored under an internal address are uploaded again
			if (f.geturl() == null || f.geturl().equals("-1") || f.geturl().indexOf("192.168") > 0
					|| f.geturl().indexOf("172.") > 0) {
				try {
					String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
							+ Y9Context.getProperty("nas_name");
					// The NAS path uses the uid as stored, with no separator conversion.
					File file = new File(naspath + f.getuid());
					if (file.exists()) {
						// The whole file is read into memory; the initial buffer size takes
						// file.length() cast to int.
						ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
						BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
						byte[] buffer = new byte[4096];
						int len = 0;
						try {
							while ((len = in.read(buffer, 0, buffer.length)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							in.close();
						}
						out.flush();
						byte[] file_buff = out.toByteArray();
						out.close();
						// The type passed to the store is the text after the last dot of the name.
						f.seturl(rft.upload(file_buff, f.getname(),
								f.getname().substring(f.getname().lastIndexOf(".") + 1)));
						DFSFileRepository.save(f);
						System.out.println(f.geturl() + "\n上传成功！");
					} else {
						System.out.println(f.getuid() + "\n该文件在sharefile中不存在！无法同步");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("上传失败");
				}
			}
		}
	}

	@Override
	public String uploadFile(byte[] file_buff, String name, String systemname, String tenant)
			throws Exception {
		// The type is everything after the first dot: "a.tar.gz" gives "tar.gz", while a name with
		// no dot or only a leading dot, such as ".cfg", gives "none".
		String type = "none";
		int spe = name.indexOf(".");
		if (spe > 0) {
			type = name.substring(spe + 1);
		}
		type = type.toLowerCase();
		String newpath = SplitPath.getNewpath(systemname, type, name);
		DFSFile f = DFSFileRepository.getDFSFilebyId(newpath);
		if (f != null) {
			this.deletFile(newpath);
		}
		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			if (file_buff != null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(newpath);
				file.setmoudle(systemname);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl(rft.upload(file_buff, name, type));
				file.setDate(date);
				DFSFileRepository.save(file);
				return newpath;
			} else {
				return null;
			}
		} else {
			String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
					+ Y9Context.getProperty("nas_name");
			// The parent directory is the converted path cut just before the last occurrence of
			// name, and name is added back as the child. With root //host/share and id
			// /m/pdf/a.pdf this gives parent //host/share/m/pdf/ and file a.pdf. If name is not in
			// the path, lastIndexOf returns -1 and substring throws.
			File dest = inNas(naspath,
					new File((naspath + newpath.replaceAll("/", Matcher.quoteReplacement(File.separator)))
							.substring(0, (naspath + newpath).lastIndexOf(name)), name));
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			FileUtils.writeByteArrayToFile(dest, file_buff);
			Date date = new Date();
			DFSFile file = new DFSFile();
			file.setId(newpath);
			file.setmoudle(systemname);
			file.setname(name);
			file.setType(type);
			file.settenant(tenant);
			file.seturl("-1");
			file.setDate(date);
			DFSFileRepository.save(file);
			System.out.println(name + " write complite!!");
			return newpath;
		}
	}

	@Override
	public void uploadFile(byte[] file_buff, String UID, String name, String type, String moudle, String tenant)
			throws Exception {
		type = type.toLowerCase();
		DFSFile f = DFSFileRepository.getDFSFilebyId(UID);
		if (f != null) {
			this.deletFile(UID);
		}
		if (getOnOff()) {
			RsFastdfsTools rft = new RsFastdfsTools();
			if (file_buff != null) {
				Date date = new Date();
				DFSFile file = new DFSFile();
				file.setId(UID);
				file.setmoudle(moudle);
				file.setname(name);
				file.setType(type);
				file.settenant(tenant);
				file.seturl(rft.upload(file_buff, name, type));
				file.setDate(date);
				DFSFileRepository.save(file);
			}
		} else {
			String naspath = File.separator + File.separator + Y9Context.getProperty("nas_ip") + File.separator
					+ Y9Context.getProperty("nas_name");
			File dest = inNas(naspath,
					new File((naspath + UID.replaceAll("/", Matcher.quoteReplacement(File.separator)))
							.substring(0, (naspath + UID).lastIndexOf(name)), name));
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			FileUtils.writeByteArrayToFile(dest, file_buff);
			Date date = new Date();
			DFSFile file = new DFSFile();
			file.setId(UID);
			file.setmoudle(moudle);
			file.setname(name);
			file.setType(type);
			file.settenant(tenant);
			file.seturl("-1");
			file.setDate(date);
			DFSFileRepository.save(file);
		}
	}
}
