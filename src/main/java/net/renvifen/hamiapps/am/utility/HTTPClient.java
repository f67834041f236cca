/*
 * Wraps an Apache httpclient with connect and read timeouts, a per-instance basic-credentials
 * store, and a single-connection manager that sends https through a custom TLS socket factory. A
 * caller gets an instance from newInstance, may add credentials with setBaseAuth, runs requests
 * with execute, and then calls close. The credentials provider is handed to the builder as a
 * field, so credentials added after construction still apply to later requests. The TLS factory is
 * a static shared by every instance and keeps no state of its own.
 */
package net.renvifen.hamiapps.am.utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client: one instance per request run, with its user agent and optional basic
 * credentials scoped to a host and port. It follows the JVM's proxy and trust-store settings.
 */
public class HTTPClient {

    /**
     * TLS from the platform's default SSLSocketFactory with host name checks. httpclient's own
     * SSLConnectionSocketFactory is not used: it needs org.apache.http.conn.ssl classes that
     * the Android framework holds in older forms.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        // Gives back a plain, unconnected socket. TLS is layered on only after the TCP connect in
        // connectSocket.
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Uses the socket the connection operator already created when there is one.
            Socket s = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                s.bind(localAddress);
            }
            // connectTimeout is in milliseconds. Socket.connect treats zero as no limit.
            s.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so SNI and the certificate
            // name check use the name the request asked for.
            return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the TCP socket beneath it.
            SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // With "HTTPS" identification the handshake fails when the server certificate does not
            // match the target host name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes certificate and name failures surface as an IOException while
            // connecting, not at the first write.
            ssl.startHandshake();
            return ssl;
        }
    };

    private final BasicCredentialsProvider mCredentials = new BasicCredentialsProvider();
    private final CloseableHttpClient mClient;

    /**
     * Both timeouts take the same constant in milliseconds: one limits connecting, the other
     * limits waiting for data on an open socket.
     */
    private HTTPClient(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Constants.CONNECTION_TIME_OUT)
                .setSocketTimeout(Constants.CONNECTION_TIME_OUT)
                .build();
        // Only the "http" and "https" schemes are registered, so requests with any other scheme
        // cannot get a connection. BasicHttpClientConnectionManager keeps a single connection, so
        // one instance is meant for one request at a time.
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(config).setDefaultCredentialsProvider(mCredentials)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TLS).build()));
        // With a null user agent, httpclient sends its own default header.
        if (userAgent != null) {
            builder.setUserAgent(userAgent);
        }
        mClient = builder.build();
    }

    public static HTTPClient newInstance(String userAgent) {
        return new HTTPClient(userAgent);
    }

    /** Basic credentials for host:port; with no user name (an undecryptable one) none are set. */
    public void setBaseAuth(String host, int port, String user, String password) {
        // The scope is this exact host and port. A later call for the same scope replaces the
        // earlier credentials.
        if (user != null) {
            mCredentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
        }
    }

    /**
     * The response entity must be consumed or closed before the next execute, because the single
     * connection stays allocated until then.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Shuts the client and its connection manager down; the instance cannot run requests
     * afterwards. A failure to close is only printed.
     */
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
