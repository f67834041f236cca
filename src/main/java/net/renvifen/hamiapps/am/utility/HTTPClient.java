package net.renvifen.hamiapps.am.utility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The app's HTTP client: one instance per request run, with its user agent and optional basic
 * credentials scoped to a host and port. It follows the JVM's proxy and trust-store settings.
 */
public class HTTPClient {

    private final BasicCredentialsProvider mCredentials = new BasicCredentialsProvider();
    private final CloseableHttpClient mClient;

    private HTTPClient(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Constants.CONNECTION_TIME_OUT)
                .setSocketTimeout(Constants.CONNECTION_TIME_OUT)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(config).setDefaultCredentialsProvider(mCredentials);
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
        if (user != null) {
            mCredentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
        }
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
