/*
 * Integration tests that drive DFSService, DFSManager and DFSUtils against the FastDFS server
 * process and folders under target. They switch between FastDFS and NAS storage through the
 * fdfs_onoff system property. Each test stores content and then checks it by fetching the returned
 * URL over HTTP, reading the NAS file or querying the repository. Deleted FastDFS files are
 * expected to answer 404.
 */
package net.garvolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.garvolor.common.fastdfs.DFSUtils;
import net.garvolor.tenant.entity.DFSFile;
import net.garvolor.tenant.fdfs.DFSManager;
import net.garvolor.tenant.repository.DFSFileRepository;
import net.garvolor.tenant.service.DFSService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

public class DFSServiceTest extends StandInTest {

	@Autowired
	private DFSService dfsService;
	@Autowired
	private DFSManager dfsManager;
	@Autowired
	private DFSFileRepository repository;

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fetch(String url) throws Exception {
		return IOUtils.toByteArray(new URL(url));
	}

	/**
	 * A multipart file whose getBytes always throws, used to check that a failed upload leaves the
	 * earlier stored file in place.
	 */
	private static MockMultipartFile unreadable(String name) {
		return new MockMultipartFile("f", name, null, new byte[0]) {
			@Override
			public byte[] getBytes() throws IOException {
				throw new IOException("the upload broke off");
			}
		};
	}

	/**
	 * FileUtils creates the missing parent folders, so "/p.txt" becomes target/local/p.txt.
	 */
	private static File localFile(String path, String text) throws Exception {
		File file = new File("target/local" + path);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void storesFindsAndDeletesOnFastdfs() throws Exception {
		// The txt extension of a.txt becomes the type folder in the uid that is checked next.
		String uid = dfsService.uploadFile(bytes("kept"), "a.txt", "jobs", "-1");
		assertEquals("/DFSFile/jobs/txt/a.txt", uid);
		String url = dfsService.getPictureurl(uid);
		assertArrayEquals(bytes("kept"), fetch(url));
		assertEquals(url, dfsService.getFilePath(uid));
		// getuid maps a stored URL back to its uid, the reverse of getPictureurl.
		assertEquals(uid, dfsService.getuid(repository.getDFSFilebyId(uid).geturl()));

		assertTrue(dfsService.deletFile(uid));
		// After deletion the service has no record left and answers an empty string, and the
		// server no longer has the old URL.
		assertEquals("", dfsService.getPictureurl(uid));
		assertEquals(404, status(url));
	}

	@Test
	public void eachUploadOverloadStoresOnFastdfs() throws Exception {
		String byName = dfsService.uploadFile(new MockMultipartFile("f", "m.txt", null, bytes("multipart")), "m.txt",
				"txt", "jobs", "-1");
		assertArrayEquals(bytes("multipart"), fetch(dfsService.getPictureurl(byName)));
		// The MIME type supplies the extension: image/png gives both the png folder and the .png
		// suffix on the name.
		String byType = dfsService.uploadFile(bytes("typed"), "t", "image/png", "jobs", "-1");
		assertEquals("/DFSFile/jobs/png/t.png", byType);
		assertArrayEquals(bytes("typed"), fetch(dfsService.getPictureurl(byType)));
		String byPath = dfsService.uploadFile(localFile("/p.txt", "local").getPath(), "jobs", "-1");
		assertArrayEquals(bytes("local"), fetch(dfsService.getPictureurl(byPath)));
		dfsService.uploadFile(bytes("under uid"), "/DFSFile/jobs/own/b.txt", "b.txt", "TXT", "jobs", "-1");
		assertArrayEquals(bytes("under uid"), fetch(dfsService.getPictureurl("/DFSFile/jobs/own/b.txt")));
		// DFSUtils.store with a path returns a fetchable URL directly, not a uid.
		assertArrayEquals(bytes("local"), fetch(DFSUtils.store(localFile("/u.txt", "local").getPath())));
	}

	@Test
	public void storingTwiceUnderOneUidKeepsTheSecondFile() throws Exception {
		String uid = "/DFSFile/jobs/twice/c.txt";
		// Reusing one uid: the second upload must replace the record and remove the first FastDFS
		// file.
		dfsService.uploadFile(new MockMultipartFile("f", "c.txt", null, bytes("first")), uid, "c.txt", "txt", "jobs", "-1");
		String first = dfsService.getPictureurl(uid);
		dfsService.uploadFile(new MockMultipartFile("f", "c.txt", null, bytes("second")), uid, "c.txt", "txt", "jobs", "-1");
		assertArrayEquals(bytes("second"), fetch(dfsService.getPictureurl(uid)));
		assertEquals(404, status(first));
		// getBytes throws, so nothing new is stored, and the record must still point at the second
		// file.
		dfsService.uploadFile(unreadable("c.txt"), uid, "c.txt", "txt", "jobs", "-1");
		assertArrayEquals(bytes("second"), fetch(dfsService.getPictureurl(uid)));
	}

	@Test
	public void nasModeKeepsFilesInTheNasFolder() throws Exception {
		// The property is read on each call, so a test can switch modes partway through. The base
		// class @Before sets it back to true for the next test.
		System.setProperty("fdfs_onoff", "false");
		String uid = "/DFSFile/nas/txt/d.txt";
		dfsService.uploadFile(new MockMultipartFile("f", "d.txt", null, bytes("on nas")), uid, "d.txt", "txt", "nas", "-1");
		File kept = new File(dfsService.getFilePath(uid));
		assertArrayEquals(bytes("on nas"), Files.readAllBytes(kept.toPath()));
		// In NAS mode the picture URL is the uid prefixed with /shareFile, a path the web app
		// serves itself.
		assertEquals("/shareFile" + uid, dfsService.getPictureurl(uid));
		dfsService.uploadFile(bytes("again"), uid, "d.txt", "txt", "nas", "-1");
		assertArrayEquals(bytes("again"), Files.readAllBytes(kept.toPath()));

		assertTrue(dfsService.deletFile(uid));
		assertFalse(kept.exists());
		String byType = dfsService.uploadFile(bytes("typed"), "t", "text/plain", "nas", "-1");
		assertEquals("/shareFile" + byType, dfsService.getPictureurl(byType));
		// Bulk import, module delete and export are expected to report false in NAS mode.
		assertFalse(dfsService.uploadallFile("target", "nas"));
		assertFalse(dfsService.deleteallFile("nas"));
		assertFalse(dfsService.outallFile("target"));
	}

	@Test
	public void synchronizationPushesNasKeptFilesToFastdfs() throws Exception {
		// The file is kept on the NAS first and FastDFS mode is switched on afterwards, so until
		// synchronization its URL still points at /shareFile.
		System.setProperty("fdfs_onoff", "false");
		String uid = dfsService.uploadFile(bytes("pushed"), "s.txt", "sync", "-1");
		System.setProperty("fdfs_onoff", "true");
		assertEquals("/shareFile" + uid, dfsService.getPictureurl(uid));
		dfsService.synchronization();
		assertArrayEquals(bytes("pushed"), fetch(dfsService.getPictureurl(uid)));
	}

	@Test
	public void importsListsAndDeletesAModule() throws Exception {
		// The uid is the path from DFSFile on, so b.png becomes /DFSFile/m/png/b.png. The module
		// name given to the import, "imported", is what the page list filters on.
		localFile("/shareFile/DFSFile/m/png/a.png", "a");
		localFile("/shareFile/DFSFile/m/png/b.png", "b");
		assertTrue(dfsService.uploadallFile(new File("target/local/shareFile").getAbsolutePath(), "imported"));
		String url = dfsService.getPictureurl("/DFSFile/m/png/b.png");
		assertArrayEquals(bytes("b"), fetch(url));
		assertEquals(2, dfsService.getFilePageList(1, 10, "imported").getTotalElements());

		assertTrue(dfsService.deleteallFile("imported"));
		assertEquals(0, dfsService.getFilePageList(1, 10, "imported").getTotalElements());
		assertEquals(404, status(url));
	}

	@Test
	public void listsAModuleNewestFirst() throws Exception {
		dfsService.uploadFile(bytes("old"), "old.txt", "listed", "-1");
		// The pause keeps the two uploads from sharing a timestamp.
		Thread.sleep(20);
		String newest = dfsService.uploadFile(bytes("new"), "new.txt", "listed", "-1");
		assertEquals(newest, dfsService.getFilePageList(1, 1, "listed").getContent().get(0).getuid());
	}

	@Test
	public void exportsEveryFile() throws Exception {
		repository.deleteAll();
		String uid = dfsService.uploadFile(bytes("exported"), "e.txt", "export", "-1");
		File dir = new File("target/export");
		FileUtils.deleteDirectory(dir);
		assertTrue(dfsService.outallFile(dir.getPath()));
		// The export mirrors each uid under a shareFile folder, giving
		// target/export/shareFile/DFSFile/export/txt/e.txt.
		assertArrayEquals(bytes("exported"), Files.readAllBytes(new File(dir, "shareFile" + uid).toPath()));
	}

	@Test
	public void managerStoresReplacesAndDeletesUnderAUid() throws Exception {
		String uid = "/DFSFile/manager/txt/g.txt";
		dfsManager.uploadFile(new MockMultipartFile("f", "g.txt", null, bytes("first")), uid, "g.txt", "txt", "manager", "-1");
		String first = dfsManager.getFile(uid);
		assertArrayEquals(bytes("first"), fetch(first));
		dfsManager.uploadFile(localFile("/g.txt", "second").getPath(), uid, "g.txt", "txt", "manager", "-1");
		assertArrayEquals(bytes("second"), fetch(dfsManager.getFile(uid)));
		assertEquals(404, status(first));
		// Neither a missing local file nor an unreadable multipart may replace the stored second
		// version.
		dfsManager.uploadFile("target/local/missing.txt", uid, "g.txt", "txt", "manager", "-1");
		dfsManager.uploadFile(unreadable("g.txt"), uid, "g.txt", "txt", "manager", "-1");
		assertArrayEquals(bytes("second"), fetch(dfsManager.getFile(uid)));

		assertTrue(dfsManager.deletFile(uid));
		assertNull(repository.getDFSFilebyId(uid));
		// Once the record is gone, getFile returns the uid it was given unchanged.
		assertEquals(uid, dfsManager.getFile(uid));
	}

	@Test
	public void copiesIntoFoldersItCreates() throws Exception {
		// The nanoTime folder does not exist yet, so store has to create it.
		File target = new File("target/copies/" + System.nanoTime() + "/a.txt");
		DFSUtils.store(localFile("/copy.txt", "copied"), target);
		assertArrayEquals(bytes("copied"), Files.readAllBytes(target.toPath()));
		File multipartTarget = new File(target.getParentFile(), "deeper/b.txt").getAbsoluteFile();
		DFSUtils.store(new MockMultipartFile("f", bytes("sent")), multipartTarget);
		assertArrayEquals(bytes("sent"), Files.readAllBytes(multipartTarget.toPath()));
	}
}
