/*
 * Replacement server for the app's backend and for the outside services it calls (Facebook Graph,
 * Twitter, YouTube, Foursquare, images, store map bundles), which are gone. Plain Java on the JDK's
 * HTTP server; every answer is computed from the request's parameters and the data files in
 * stubs/data. Tests start it in-process on a free port; main() runs it alone.
 */
package com.ixtaren.stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer
{
	/** A handler of one path prefix. */
	public interface Route
	{
		void handle(HttpExchange exchange, Map<String, String> params) throws Exception;
	}

	private final HttpServer mServer;
	private final File mData;

	public StubServer(int port, File data) throws IOException
	{
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/images/", (ex, p) -> sendFile(ex, new File(mData, ex.getRequestURI().getPath().substring(1))));
		HomeArea.register(this);
		AdsRecipesArea.register(this);
		StoresArea.register(this);
		MoreArea.register(this);
		SocialArea.register(this);
		ProductLocatorArea.register(this);
		MapArea.register(this);
		mServer.start();
	}

	/** The server's root address, with a trailing slash. */
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public File data(String name)
	{
		return new File(mData, name);
	}

	/** Serves every request whose path starts with prefix; an exception answers 500. */
	public void route(String prefix, Route route)
	{
		mServer.createContext(prefix, ex -> {
			try
			{
				route.handle(ex, params(ex));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e));
			}
			finally
			{
				ex.close();
			}
		});
	}

	/** The query's parameters, then a form-encoded body's. */
	public static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		decode(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
		{
			decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void decode(String raw, Map<String, String> into)
	{
		if (raw == null || raw.isEmpty())
		{
			return;
		}
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException
	{
		send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		// Every answer closes its connection, so no client reuses one the server has dropped.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void sendXml(HttpExchange ex, Node node) throws Exception
	{
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(node), new StreamResult(out));
		send(ex, 200, "text/xml; charset=utf-8", out.toString());
	}

	public static void sendFile(HttpExchange ex, File file) throws IOException
	{
		if (!file.isFile())
		{
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** Parses a data file of stubs/data as XML. */
	public Document xml(String name) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data(name));
	}

	/** A new empty XML document to build an answer in. */
	public static Document newXml() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** Runs the server alone: optional port (default 8080) and data folder (default stubs/data). */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		StubServer server = new StubServer(port, data);
		System.out.println("Replacement server at " + server.url());
	}
}
