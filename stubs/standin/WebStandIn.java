// Stands for the web services the app reaches by address: Gemini (REST and Live), Groq, Open-Meteo,
// ipwho.is, Google News and the update site. A JVM-wide redirect sends their http/https URLs, and
// the Live socket (through a SOCKS proxy choice and a pass-through TLS layer), to small servers on
// 127.0.0.1; any other host fails as unreachable, since there is no network.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WebStandIn {
    public static final String GEMINI = "generativelanguage.googleapis.com";
    /** A URL made before the redirect: URLs made against it keep the JDK's own http handler. */
    static URL jdkHttp;
    static HostnameVerifier verifier;
    /** The one version the update site lists; its APK carries the same data. */
    public static String siteName = "1.1.196";
    public static int siteCode = 504;

    /** Starts the servers and the redirect once per JVM. */
    public static synchronized void install() throws IOException {
        // Robolectric sets its own default hostname verifier before each test: the stand-ins' hosts go back in front of it.
        if (HttpsURLConnection.getDefaultHostnameVerifier() != verifier) {
            final HostnameVerifier names = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(verifier = (h, s) -> port(h) != null || names.verify(h, s));
        }
        if (port(GEMINI) != null) return;
        serve(GEMINI, ModelStandIn::gemini);
        serve("api.groq.com", ModelStandIn::groq);
        serve("geocoding-api.open-meteo.com", PlaceStandIn::geocode);
        serve("api.open-meteo.com", PlaceStandIn::forecast);
        serve("ipwho.is", PlaceStandIn::ipwho);
        serve("news.google.com", PlaceStandIn::news);
        serve(URI.create(it.gemini.watch.Updater.SITE).getHost(), WebStandIn::site);
        setPort("live", LiveStandIn.start());
        final URL https = new URL("https://127.0.0.1/");
        jdkHttp = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new Redirect(jdkHttp, 80) : "https".equals(p) ? new Redirect(https, 443) : null);
        // A plain socket to the Gemini host (the Live WebSocket) goes through the SOCKS door of the Live server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                return Collections.singletonList("socket".equals(u.getScheme()) && GEMINI.equals(u.getHost())
                        ? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port("live"))) : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI u, SocketAddress a, IOException e) { }
        });
        final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                return port(host) != null ? new Plain(s) : tls.createSocket(s, host, port, autoClose);
            }
            @Override public Socket createSocket(String h, int p) throws IOException { return tls.createSocket(h, p); }
            @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { return tls.createSocket(h, p, a, lp); }
            @Override public Socket createSocket(InetAddress h, int p) throws IOException { return tls.createSocket(h, p); }
            @Override public Socket createSocket(InetAddress h, int p, InetAddress a, int lp) throws IOException { return tls.createSocket(h, p, a, lp); }
            @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
        });
    }

    /** Serves http(s)://host/… with the handler, which sees the original path and query. */
    public static synchronized void addHost(String host, HttpHandler h) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            try { h.handle(x); } catch (Throwable t) { reply(x, 500, "text/plain", String.valueOf(t).getBytes("UTF-8")); }
            finally { x.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-" + host); t.setDaemon(true); return t; }));
        // Started from a daemon thread, the server's dispatcher is a daemon too and never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        setPort(host, server.getAddress().getPort());
    }

    /**
     * The port serving a host, or null. The table is the system property "standin.web.ports"
     * (";host=port" entries, the last one wins), so that every class loader in the JVM shares it.
     */
    static Integer port(String host) {
        String all = System.getProperty("standin.web.ports", "");
        int at = all.lastIndexOf(";" + host + "=");
        if (at < 0) return null;
        String rest = all.substring(at + host.length() + 2);
        return Integer.valueOf(rest.indexOf(';') < 0 ? rest : rest.substring(0, rest.indexOf(';')));
    }

    static void setPort(String host, int port) {
        synchronized (System.getProperties()) {
            System.setProperty("standin.web.ports", System.getProperty("standin.web.ports", "") + ";" + host + "=" + port);
        }
    }

    interface Service { void handle(HttpExchange x) throws Exception; }

    static void serve(String host, Service s) throws IOException {
        addHost(host, x -> { try { s.handle(x); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); } });
    }

    /** ws:// address of the Gemini Live stand-in (without the key). */
    public static String liveUrl() {
        return "ws://127.0.0.1:" + port("live") + "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    }

    /** http/https handler: known hosts go to their server, loopback to the JDK's own handler, the rest fail. */
    static final class Redirect extends URLStreamHandler {
        final URL jdk;
        final int port;
        Redirect(URL jdk, int port) { this.jdk = jdk; this.port = port; }
        @Override protected int getDefaultPort() { return port; }
        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }
        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            Integer to = port(u.getHost());
            if (to != null) return new URL(jdkHttp, "http://127.0.0.1:" + to + u.getFile()).openConnection();
            if (u.getHost().equals("localhost") || u.getHost().startsWith("127.")) return new URL(jdk, u.toExternalForm()).openConnection();
            throw new UnknownHostException(u.getHost());
        }
    }

    /** The "TLS" socket over a connection to a stand-in: no encryption, the bytes pass as they are. */
    static final class Plain extends SSLSocket {
        final Socket s;
        Plain(Socket s) { this.s = s; }
        @Override public InputStream getInputStream() throws IOException { return s.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override public synchronized void close() throws IOException { s.close(); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public boolean isConnected() { return s.isConnected(); }
        @Override public synchronized void setSoTimeout(int t) throws java.net.SocketException { s.setSoTimeout(t); }
        @Override public synchronized int getSoTimeout() throws java.net.SocketException { return s.getSoTimeout(); }
        @Override public void setTcpNoDelay(boolean on) throws java.net.SocketException { s.setTcpNoDelay(on); }
        @Override public void shutdownOutput() throws IOException { s.shutdownOutput(); }
        @Override public void startHandshake() { }
        @Override public SSLSession getSession() { return null; }
        @Override public String[] getSupportedCipherSuites() { return new String[0]; }
        @Override public String[] getEnabledCipherSuites() { return new String[0]; }
        @Override public void setEnabledCipherSuites(String[] s) { }
        @Override public String[] getSupportedProtocols() { return new String[0]; }
        @Override public String[] getEnabledProtocols() { return new String[0]; }
        @Override public void setEnabledProtocols(String[] p) { }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { }
        @Override public void setUseClientMode(boolean m) { }
        @Override public boolean getUseClientMode() { return true; }
        @Override public void setNeedClientAuth(boolean n) { }
        @Override public boolean getNeedClientAuth() { return false; }
        @Override public void setWantClientAuth(boolean w) { }
        @Override public boolean getWantClientAuth() { return false; }
        @Override public void setEnableSessionCreation(boolean f) { }
        @Override public boolean getEnableSessionCreation() { return true; }
    }

    /** Update site: versione.json lists the one version, gemini-watch.apk is its package (a zip that says the same). */
    static void site(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String version = "{\"name\":\"" + siteName + "\",\"code\":" + siteCode + "}";
        if (path.endsWith("/versione.json")) { reply(x, 200, "application/json", version.getBytes("UTF-8")); return; }
        if (!path.endsWith(".apk")) { reply(x, 404, "text/plain", "Not Found".getBytes("UTF-8")); return; }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("versione.json"));
            zip.write(version.getBytes("UTF-8"));
        }
        reply(x, 200, "application/vnd.android.package-archive", apk.toByteArray());
    }

    // ----- small HTTP helpers shared by the stand-ins -----

    static byte[] body(HttpExchange x) throws IOException {
        return x.getRequestBody().readAllBytes();
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (IOException ignored) { }
        }
        return q;
    }
}
