/*
 * Web-level tests that request files and scaled images through MockMvc on the real web application
 * context, and run the HasDffsTag JSP tag on a mock page. Files are uploaded through DFSService in
 * FastDFS mode or, after fdfs_onoff is set to false, on the NAS. Responses are compared with the
 * uploaded bytes.
 */
package net.garvolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.servlet.jsp.tagext.Tag;

import net.garvolor.tenant.service.DFSService;
import net.garvolor.tenant.tags.jsp.HasDffsTag;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class GetImgControllerTest extends StandInTest {

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private DFSService dfsService;
	private MockMvc mockMvc;

	private final byte[] bytes = "downloaded".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void downloadsAFileKeptOnFastdfs() throws Exception {
		String uid = dfsService.uploadFile(bytes, "f.txt", "web", "-1");
		// A GET on the uid path answers the file's bytes. An unknown uid answers an empty body.
		mockMvc.perform(get(uid)).andExpect(content().bytes(bytes));
		mockMvc.perform(get("/DFSFile/web/txt/none.txt")).andExpect(content().string(""));
	}

	@Test
	public void downloadsAFileKeptOnTheNas() throws Exception {
		System.setProperty("fdfs_onoff", "false");
		String uid = dfsService.uploadFile(bytes, "n.txt", "web", "-1");
		mockMvc.perform(get(uid)).andExpect(content().bytes(bytes));
		// After the download, no descriptor of this process may still point at the NAS file,
		// meaning the stream was closed.
		assertFalse(open(new File(dfsService.getFilePath(uid))));
		mockMvc.perform(get(dfsService.getPictureurl(uid))).andExpect(content().bytes(bytes));
	}

	/**
	 * Walks /proc/self/fd, so it only works where that exists, as on Linux. getCanonicalFile
	 * resolves each descriptor link to the file it names.
	 */
	private static boolean open(File file) throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void scalesAnImageToAWidth() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		String uid = dfsService.uploadFile(png.toByteArray(), "i.png", "web", "-1");
		// Scaling keeps the aspect ratio: 120x80 scaled to width 60 gives height 80*60/120 = 40.
		// The result is stored under the CompressedImg module with the same name.
		String scaled = mockMvc.perform(get("/CompressionImgByWidth").param("uid", uid).param("width", "60"))
				.andReturn().getResponse().getContentAsString();
		assertEquals("/DFSFile/CompressedImg/png/i.png", scaled);
		BufferedImage image = ImageIO.read(new URL(dfsService.getPictureurl(scaled)));
		assertEquals(60, image.getWidth());
		assertEquals(40, image.getHeight());
		// An unknown uid yields an empty response instead of an error.
		mockMvc.perform(get("/CompressionImgByWidth").param("uid", "/DFSFile/web/png/none.png").param("width", "60"))
				.andExpect(content().string(""));

		System.setProperty("fdfs_onoff", "false");
		uid = dfsService.uploadFile(png.toByteArray(), "n.png", "web", "-1");
		scaled = mockMvc.perform(get("/CompressionImgByWidth").param("uid", uid).param("width", "30"))
				.andReturn().getResponse().getContentAsString();
		// In NAS mode the scaled image is read from its local file, 120 wide scaled down to 30.
		assertEquals(30, ImageIO.read(new File(dfsService.getFilePath(scaled))).getWidth());
	}

	@Test
	public void hasDffsTagPrintsThePictureUrl() throws Exception {
		String uid = dfsService.uploadFile(bytes, "tag.txt", "web", "-1");
		assertEquals(dfsService.getPictureurl(uid), printed(uid));
		assertEquals("", printed("/DFSFile/web/txt/none.txt"));
	}

	/**
	 * Runs the tag by hand on a mock page. The tag must skip its body, and whatever it wrote to
	 * the page is returned.
	 */
	private String printed(String path) throws Exception {
		MockPageContext pageContext = new MockPageContext(context.getServletContext());
		HasDffsTag tag = new HasDffsTag();
		tag.setPageContext(pageContext);
		tag.setPath(path);
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		// The page writer buffers, so flushing moves its text into the mock response before it is
		// read.
		pageContext.getOut().flush();
		return ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString();
	}
}
