/*
 * Stand-in for the app's servers (the legend server www.vendor-site.example, the mark icon server
 * www.marks-server.example and the mark page server www.mark-viewer.example). It listens on
 * 127.0.0.1 as the HTTP proxy that the http.proxyHost and http.proxyPort settings name, and
 * serves the legends of a data file in protobuf text format (CSPLegends), with the icons of the
 * files that their icon_url fields name, relative to the data file.
 */
package com.taltevik.lv.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPLegends;
import com.taltevik.proto.ClientServerProtocol.CSPMark;
import com.taltevik.proto.ClientServerProtocol.CSPMarks;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	public static final File DATA = new File("stubs/server/data/legends.txt");

	private final HttpServer mServer;
	private final File mDir;
	private final CSPLegends mLegends;
	private final AtomicInteger mRequests = new AtomicInteger();

	/** Port 0 takes a free port. */
	public StubServer(File data, int port) throws IOException {
		mDir = data.getParentFile();
		CSPLegends.Builder legends = CSPLegends.newBuilder();
		TextFormat.merge(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), legends);
		mLegends = legends.build();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** How many requests the server has answered. */
	public int requests() {
		return mRequests.get();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		mRequests.incrementAndGet();
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		byte[] body = null;
		String type = "application/octet-stream";
		if ("www.vendor-site.example".equals(host) && path.equals("/l/featured")) {
			CSPLegends.Builder featured = CSPLegends.newBuilder();
			for (CSPLegend legend : mLegends.getLegendsList()) {
				if (legend.getFeatured()) {
					featured.addLegends(withIcon(legend));
				}
			}
			body = featured.build().toByteArray();
		} else if ("www.vendor-site.example".equals(host) && path.startsWith("/l/f/")) {
			CSPLegend legend = findLegend(path.substring("/l/f/".length()));
			body = legend == null ? null : withIcon(legend).toByteArray();
		} else if ("www.marks-server.example".equals(host) && path.equals("/m/f/mark_icons")) {
			CSPMarks asked = CSPMarks.parseFrom(exchange.getRequestBody());
			CSPMarks.Builder icons = CSPMarks.newBuilder();
			for (CSPMark wanted : asked.getMarksList()) {
				CSPMark mark = findMark(wanted.getKey());
				if (mark != null && mark.hasIconUrl()) {
					icons.addMarks(CSPMark.newBuilder().setKey(mark.getKey()).setIcon(readIcon(mark.getIconUrl())));
				}
			}
			body = icons.build().toByteArray();
		} else if ("www.mark-viewer.example".equals(host) && path.startsWith("/v/i/")) {
			CSPMark mark = findMark(path.substring("/v/i/".length()));
			if (mark != null) {
				body = ("<html><body><h1>" + mark.getName() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private CSPLegend findLegend(String readKey) {
		for (CSPLegend legend : mLegends.getLegendsList()) {
			if (legend.getReadKey().equals(readKey)) {
				return legend;
			}
		}
		return null;
	}

	private CSPMark findMark(String key) {
		for (CSPLegend legend : mLegends.getLegendsList()) {
			for (CSPMark mark : legend.getMarksList()) {
				if (mark.getKey().equals(key)) {
					return mark;
				}
			}
		}
		return null;
	}

	/** A legend carries its own icon; the icons of its marks are fetched apart. */
	private CSPLegend withIcon(CSPLegend legend) throws IOException {
		return legend.hasIconUrl() ? legend.toBuilder().setIcon(readIcon(legend.getIconUrl())).build() : legend;
	}

	private ByteString readIcon(String iconUrl) throws IOException {
		return ByteString.copyFrom(Files.readAllBytes(new File(mDir, iconUrl).toPath()));
	}
}
