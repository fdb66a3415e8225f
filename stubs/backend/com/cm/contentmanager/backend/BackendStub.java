// STAND-IN for the content manager backend, which is not here (see the README and the class comment).
package com.cm.contentmanager.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the content manager backend, which is not here: a small HTTP server on 127.0.0.1
 * that answers the SDK's calls from a data folder. The folder holds one folder per client key,
 * with a contents.json (a JSON array of contents: contentId, contentGroupId, applicationId, name,
 * type, timeCreatedMs, timeUpdatedMs, updateOverWifiOnly, collectUsageData, tags, and file, the
 * name of the creative beside it) and the creative files.
 * <ul>
 * <li>POST /contentserver/handshake: {"update": true} when the newest timeUpdatedMs of the
 * client's list differs from lastKnownTimestamp; 403 for an unknown client key.</li>
 * <li>POST /contentserver/contentlist: the client's list, each content's uri pointing at GET
 * /files/&lt;client key&gt;/&lt;file&gt;, which serves any file of the data folder.</li>
 * <li>POST /contentstats, /contentstats/unmanaged, /contentdownloadstats (JSON arrays) and
 * /gcm/register (a JSON object): kept and printed; GET on the same path lists them.</li>
 * </ul>
 * Run it with the system properties backend.port and backend.data (see the README).
 */
public class BackendStub implements HttpHandler {

	private static final List<String> RECORDED_PATHS = Arrays.asList("/contentstats", "/contentstats/unmanaged",
			"/contentdownloadstats", "/gcm/register");

	private final HttpServer mServer;
	private final File mDataDirectory;
	private final Map<String, JSONArray> mReceived = new HashMap<String, JSONArray>();

	/**
	 * Starts the server.
	 * 
	 * @param pPort
	 *            - the port on 127.0.0.1
	 * @param pDataDirectory
	 *            - the data folder
	 * @throws IOException
	 *             when the port cannot be bound
	 */
	public BackendStub(final int pPort, final File pDataDirectory) throws IOException {
		mDataDirectory = pDataDirectory;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/**
	 * Starts the stand-in from the command line, on the port and data folder that the system
	 * properties backend.port and backend.data name.
	 * 
	 * @param pArgs
	 *            - not used
	 * @throws IOException
	 *             when the port cannot be bound
	 */
	public static void main(final String[] pArgs) throws IOException {
		final String lPort = System.getProperty("backend.port", "8080");
		final String lData = System.getProperty("backend.data", "backend-data");
		new BackendStub(Integer.parseInt(lPort), new File(lData));
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + lPort + " with data from " + new File(lData).getAbsolutePath());
	}

	/**
	 * Stops the server at once.
	 */
	public void stop() {
		mServer.stop(0);
	}

	/**
	 * @param pPath
	 *            - one of the recorded paths, /contentstats for example
	 * @return what was posted there: the stats, or the registrations
	 * @throws JSONException
	 *             never: what is kept was parsed already
	 */
	public synchronized JSONArray getReceived(final String pPath) throws JSONException {
		final JSONArray lReceived = mReceived.get(pPath);
		return lReceived == null ? new JSONArray() : new JSONArray(lReceived.toString());
	}

	@Override
	public void handle(final HttpExchange pExchange) throws IOException {
		final String lPath = pExchange.getRequestURI().getPath();
		final boolean lPost = "POST".equals(pExchange.getRequestMethod());
		try {
			if (!lPost && lPath.startsWith("/files/")) {
				final File lFile = new File(mDataDirectory, lPath.substring("/files/".length())).getCanonicalFile();
				if (!lFile.isFile() || !lFile.getPath().startsWith(mDataDirectory.getCanonicalPath() + File.separator)) {
					send(pExchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
				} else {
					send(pExchange, 200, Files.readAllBytes(lFile.toPath()));
				}
			} else if (lPost && (lPath.equals("/contentserver/handshake") || lPath.equals("/contentserver/contentlist"))) {
				final JSONObject lRequest = new JSONObject(read(pExchange));
				final String lClientKey = lRequest.optString("clientKey");
				final File lContentsFile = new File(new File(mDataDirectory, lClientKey), "contents.json");
				if (!lClientKey.matches("[\\w-]+") || !lContentsFile.isFile()) {
					send(pExchange, 403, "{\"error\":\"unknown client key\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				final JSONArray lContents = new JSONArray(new String(Files.readAllBytes(lContentsFile.toPath()), StandardCharsets.UTF_8));
				if (lPath.endsWith("/handshake")) {
					long lNewest = 0;
					for (int i = 0; i < lContents.length(); i++) {
						lNewest = Math.max(lNewest, lContents.getJSONObject(i).optLong("timeUpdatedMs"));
					}
					final boolean lUpdate = lNewest != lRequest.optLong("lastKnownTimestamp");
					send(pExchange, 200, new JSONObject().put("update", lUpdate).toString().getBytes(StandardCharsets.UTF_8));
				} else {
					final String lFilesUrl = "http://" + pExchange.getRequestHeaders().getFirst("Host") + "/files/" + lClientKey + "/";
					for (int i = 0; i < lContents.length(); i++) {
						final JSONObject lContent = lContents.getJSONObject(i);
						final String lFileName = lContent.optString("file");
						lContent.put("uri", lFilesUrl + lFileName);
						lContent.put("sizeInBytes", new File(lContentsFile.getParentFile(), lFileName).length());
					}
					send(pExchange, 200, lContents.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (RECORDED_PATHS.contains(lPath)) {
				if (lPost) {
					final String lBody = read(pExchange);
					synchronized (this) {
						if (!mReceived.containsKey(lPath)) {
							mReceived.put(lPath, new JSONArray());
						}
						final JSONArray lItems = lBody.trim().startsWith("[") ? new JSONArray(lBody) : new JSONArray().put(new JSONObject(lBody));
						for (int i = 0; i < lItems.length(); i++) {
							mReceived.get(lPath).put(lItems.get(i));
						}
					}
					System.out.println("Received on " + lPath + ": " + lBody);
					send(pExchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
				} else {
					send(pExchange, 200, getReceived(lPath).toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(pExchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			send(pExchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(final HttpExchange pExchange) throws IOException {
		return new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(final HttpExchange pExchange, final int pStatus, final byte[] pBody) throws IOException {
		pExchange.sendResponseHeaders(pStatus, pBody.length);
		final OutputStream lOut = pExchange.getResponseBody();
		lOut.write(pBody);
		lOut.close();
	}
}
