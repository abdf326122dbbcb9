/*
 * Before each test class, checks port 8080 on 127.0.0.1. If nothing answers, it launches
 * stubs/FastDfsStandIn.java as a separate java process, destroyed at JVM exit, and polls until the
 * port answers. status gives subclasses an HTTP response code.
 */
package net.garvolor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * Runs each test in the web app's own Spring context, in FastDFS mode, with the FastDFS stand-in of stubs/ started
 * unless one is running already.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class StandInTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		if (!listening()) {
			Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/FastDfsStandIn.java", "target/fdfs").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			// Polls up to 150 times at 200 ms, about 30 seconds, then gives up without an error.
			for (int i = 0; i < 150 && !listening(); i++) {
				Thread.sleep(200);
			}
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 8080)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Before
	public void fastdfsMode() {
		// Tests that switch to NAS mode change this property, so resetting it here keeps that from
		// carrying into the next test.
		System.setProperty("fdfs_onoff", "true");
	}

	protected static int status(String url) throws IOException {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
