/*
 * Stand-in for FastDFS, for running and testing this module where no FastDFS can be had: not FastDFS itself.
 * One process plays the tracker (port 22122), one storage server of group1 (port 23000) and the HTTP module
 * (port 8080), all on 127.0.0.1. Uploaded files and their metadata are kept under the folder it is given.
 *
 * Run: java stubs/FastDfsStandIn.java <folder>
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FastDfsStandIn {
	static final String HOST = "127.0.0.1";
	static final String GROUP = "group1";
	static final int STORAGE_PORT = 23000;
	static File data;

	public static void main(String[] args) throws Exception {
		data = new File(args[0], "data");
		data.mkdirs();
		listen(22122);
		listen(STORAGE_PORT);
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
		http.createContext("/", FastDfsStandIn::download);
		http.start();
		System.out.println("FastDFS stand-in keeps files in " + data.getAbsolutePath());
	}

	static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** Answers requests on one connection: header of body length (8), command (1), status (1), then the body. */
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				long length = in.readLong();
				byte command = in.readByte();
				in.readByte();
				byte[] body = new byte[(int) length];
				in.readFully(body);
				ByteBuffer request = ByteBuffer.wrap(body);
				switch (command) {
				case 82: // quit
					return;
				case 111: // active test
					answer(out, 0, new byte[0]);
					break;
				case 101: // where to store
					answer(out, 0, concat(fixed(GROUP, 16), fixed(HOST, 15), number(STORAGE_PORT), new byte[1]));
					break;
				case 102: // where to fetch
				case 103: // where to update
					answer(out, 0, concat(fixed(GROUP, 16), fixed(HOST, 15), number(STORAGE_PORT)));
					break;
				case 11: { // upload: store path index (1), file size (8), extension (6), bytes
					request.get();
					int size = (int) request.getLong();
					String ext = text(request, 6);
					// Names here are random hex, unlike FastDFS, whose storage server encodes its
					// address, the time and the file size into the name.
					String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
					File file = file(name);
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), Arrays.copyOfRange(body, request.position(), request.position() + size));
					answer(out, 0, concat(fixed(GROUP, 16), name.getBytes(StandardCharsets.UTF_8)));
					break;
				}
				case 13: { // set metadata: name length (8), metadata length (8), flag (1), group (16), name, metadata
					int nameLength = (int) request.getLong();
					int metaLength = (int) request.getLong();
					// The overwrite or merge flag is ignored and metadata is always overwritten,
					// unlike FastDFS, which merges when the flag is 'M'.
					request.get();
					text(request, 16);
					File file = file(text(request, nameLength));
					if (file.isFile()) {
						Files.write(new File(file.getPath() + "-m").toPath(), Arrays.copyOfRange(body, request.position(), request.position() + metaLength));
					}
					answer(out, file.isFile() ? 0 : 2, new byte[0]);
					break;
				}
				case 12: { // delete: group (16), name
					text(request, 16);
					File file = file(text(request, request.remaining()));
					boolean deleted = file.isFile() && file.delete();
					new File(file.getPath() + "-m").delete();
					answer(out, deleted ? 0 : 2, new byte[0]);
					break;
				}
				default:
					answer(out, 22, new byte[0]);
				}
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** GET /group1/M00/... answers the file's bytes, 404 when there is none. */
	static void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = path.startsWith("/" + GROUP + "/") ? file(path.substring(GROUP.length() + 2)) : null;
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
		}
		exchange.close();
	}

	/** Where a remote file name such as M00/00/00/x.jpg is kept; names that leave the folder are kept nowhere. */
	static File file(String name) {
		return name.contains("..") || !name.startsWith("M00/") ? new File(data, "none") : new File(data, name.substring(4));
	}

	static void answer(OutputStream out, int status, byte[] body) throws IOException {
		out.write(concat(number(body.length), new byte[] { 100, (byte) status }, body));
		out.flush();
	}

	static String text(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
	}

	static byte[] fixed(String text, int length) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
	}

	static byte[] number(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
		for (byte[] part : parts) {
			buffer.put(part);
		}
		return buffer.array();
	}
}
