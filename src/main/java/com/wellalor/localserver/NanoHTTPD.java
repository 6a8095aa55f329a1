/*
 * Adapts org.nanohttpd's server to an older-style API. The inner server turns each session's
 * headers and parameters into Properties, calls this class's serve, and turns the returned
 * Response back into a library response. The server starts in the constructor and runs until stop.
 * serve and serveFile are the override points, and serve sends every request to serveFile under
 * the root folder.
 */
package com.wellalor.localserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Small HTTP server on localhost that serves files under a root folder. Subclasses override serve
 * or serveFile. The HTTP work is done by org.nanohttpd's server.
 */
public class NanoHTTPD {

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String MIME_PLAINTEXT = "text/plain";

    private final File myRootDir;
    private final fi.iki.elonen.NanoHTTPD server;

    /**
     * Starts serving wwwroot on localhost:port; throws IOException when the port is taken.
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        myRootDir = wwwroot;
        // Bound to "localhost", so it listens on the loopback interface only.
        server = new fi.iki.elonen.NanoHTTPD("localhost", port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
                Properties header = new Properties();
                header.putAll(session.getHeaders());
                Properties parms = new Properties();
                // getParms gives one string per name, so only one value per parameter reaches
                // serve.
                for (Map.Entry<String, String> parm : session.getParms().entrySet()) {
                    parms.setProperty(parm.getKey(), parm.getValue());
                }
                // files is always an empty Properties, so uploads never reach serve.
                com.wellalor.localserver.NanoHTTPD.Response res = NanoHTTPD.this.serve(session.getUri(), session.getMethod().name(), header, parms, new Properties());
                // Reads the first three characters of the status text as the code, so "404 Not
                // Found" becomes 404; a status that does not start with digits throws. A
                // Content-Type in res.header wins over mimeType.
                fi.iki.elonen.NanoHTTPD.Response out = newFixedLengthResponse(
                        fi.iki.elonen.NanoHTTPD.Response.Status.lookup(Integer.parseInt(res.status.substring(0, 3))),
                        res.header.getProperty("Content-Type", res.mimeType), res.data, res.length);
                // Content-Type is skipped here because it was already set above, so it is not sent
                // twice.
                for (String name : res.header.stringPropertyNames()) {
                    if (!name.equalsIgnoreCase("Content-Type")) {
                        out.addHeader(name, res.header.getProperty(name));
                    }
                }
                return out;
            }
        };
        // The second argument runs the server threads as daemons, so they do not keep the process
        // alive.
        server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Ignores method, header and parms: every request is answered as a file under myRootDir.
        return serveFile(uri, header, myRootDir, true);
    }

    /**
     * The file at uri under homeDir, or 404.
     */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        // The uri is resolved against homeDir as given. A folder or a missing path gives 404.
        File file = new File(homeDir, uri);
        try {
            if (file.isFile()) {
                // The open stream is handed to the response, which reads it for the body. The
                // length comes from the file.
                return new Response(HTTP_OK, fi.iki.elonen.NanoHTTPD.getMimeTypeForFile(uri), new FileInputStream(file), file.length());
            }
        } catch (IOException ignored) {
        }
        // Also reached when opening the file fails.
        byte[] msg = "Error 404, file not found.".getBytes();
        return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, new ByteArrayInputStream(msg), msg.length);
    }

    public void stop() {
        server.stop();
    }

    /**
     * An answer: status line text, mime type, body, and headers that are sent with it.
     */
    public static class Response {
        /**
         * Holds the whole status line, code first, because the adapter parses its first three
         * characters.
         */
        public String status;
        public String mimeType;
        public InputStream data;
        public long length;
        public Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }
    }
}
