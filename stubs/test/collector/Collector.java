// Stand-in for the collector servers (collector.example over https, tracking.example over http),
// which can't be had here. stubs/hosts points both names at this machine.
package collector;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Answers 200 to each request on 127.0.0.1:443 (https) and 127.0.0.1:80 (http), and keeps each
 * request for the caller.
 */
public final class Collector implements AutoCloseable {
    private final MockWebServer https = new MockWebServer();
    private final MockWebServer http = new MockWebServer();
    private final BlockingQueue<RecordedRequest> received = new LinkedBlockingQueue<>();

    public Collector() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("collector.example")
                .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build().sslSocketFactory());
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(request);
                return new MockResponse();
            }
        };
        https.setDispatcher(dispatcher);
        http.setDispatcher(dispatcher);
        https.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build().sslSocketFactory(), false);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        https.start(local, 443);
        http.start(local, 80);
    }

    /**
     * The next request received, or null when none arrives within the given time.
     */
    public RecordedRequest take(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        https.shutdown();
        http.shutdown();
    }
}
