/*
 * Serves and resizes stored files for web requests. Both handlers ask DFSService where a uid
 * lives, then read it over HTTP when that location contains "http", or else from the local path
 * getFilePath gives. getpic streams the file as an attachment, while CompressionImgByWidth scales
 * the image and uploads the result.
 */
package net.garvolor.controller;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.garvolor.tenant.service.DFSService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GetImgController {
	@Autowired
	private DFSService dfsservice;

	@RequestMapping(value = "/DFSFile/**")
	public void getpic(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException {
		String UID = request.getRequestURL().substring(
				request.getRequestURL().indexOf("/DFSFile/"));
		UID = URLDecoder.decode(UID, "utf-8");
		String absoluteUrl = dfsservice.getPictureurl(UID);
		// An unknown location ends the request with an empty body and the default status.
		if (!StringUtils.hasText(absoluteUrl)) {
			return;
		}
		OutputStream out = null;
		InputStream in = null;
		if (StringUtils.hasText(absoluteUrl)) {
			try {
				if (absoluteUrl.indexOf("http") >= 0) {
					// Only the last path segment is encoded, so the slashes of the directory part
					// stay intact.
					URL url = new URL(absoluteUrl.substring(0,
							absoluteUrl.lastIndexOf("/") + 1)
							+ URLEncoder.encode(absoluteUrl
									.substring(absoluteUrl.lastIndexOf("/") + 1),"utf-8"));
					URLConnection conn = url.openConnection();
					in = conn.getInputStream();
				} else {
					in = new FileInputStream(new File(dfsservice.getFilePath(UID)));
				}
				// The header must be set before the output stream is written; the download name is
				// the uid's last segment.
				response.setHeader("content-disposition", "attachment;filename="+ URLEncoder.encode(UID
								.substring(UID.lastIndexOf("/") + 1),"UTF-8"));
				int len = 0;
				byte[] buffer = new byte[1024];
				out = response.getOutputStream();
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// local file maps to 404 rather than 500.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@RequestMapping(value = "/CompressionImgByWidth")
	@ResponseBody
	public String CompressionImgByWidth(String uid, Integer width) {
		URLConnection conn = null;
		ByteArrayOutputStream outstr = null;
		InputStream in = null;
		try {
			uid = URLDecoder.decode(uid, "utf-8");
			String type = "";
			// The extension picks the ImageIO writer format: a/b.png gives png, and a name with no
			// dot falls back to jpg.
			if (uid.lastIndexOf(".") == -1) {
				type = "jpg";
			} else {
				type = uid.substring(uid.lastIndexOf(".")+1);
			}
			String name = uid.substring(uid.lastIndexOf("/") + 1);
			String absolutepath = dfsservice.getPictureurl(uid);
			if (!StringUtils.hasText(absolutepath)) {
				throw new RuntimeException("no File was finded by : " + absolutepath);
			}
			if (absolutepath.indexOf("http") >= 0) {
				URL url = new URL(absolutepath.substring(0,
						absolutepath.lastIndexOf("/") + 1)
						+ URLEncoder.encode(absolutepath
								.substring(absolutepath.lastIndexOf("/") + 1),"utf-8"));
				conn = url.openConnection();
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(new File(dfsservice.getFilePath(uid)));
			}
			BufferedImage bufferedImage = ImageIO.read(in);
			int srcwidth = bufferedImage.getWidth();
			int srcheight = bufferedImage.getHeight();
			// Keeps the aspect ratio in integer math, truncated before the cast: width 200 on an
			// 800x600 source gives 200*600/800 = 150, and on a 300x700 source gives 466.
			srcheight = parseDoubleToInt(width * srcheight / srcwidth);
			srcwidth = parseDoubleToInt(width);
			Image image = bufferedImage.getScaledInstance(srcwidth, srcheight,
					Image.SCALE_SMOOTH);

			// TYPE_INT_RGB has no alpha channel, so transparency in the source is dropped.
			BufferedImage outputImage = new BufferedImage(srcwidth, srcheight,
					BufferedImage.TYPE_INT_RGB);
			Graphics graphics = outputImage.getGraphics();
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			outstr = new ByteArrayOutputStream();
			ImageIO.write(outputImage, type, outstr);
			byte[] imgbyte = outstr.toByteArray();
			// The upload keeps the original file name; the other two arguments are fixed values.
			return dfsservice.uploadFile(imgbyte, name, "CompressedImg","-1");
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (outstr != null) {
					outstr.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";

	}

	private static int parseDoubleToInt(double sourceDouble) {
		return (int) sourceDouble;
	}
}
