package co.midalor.bigfishscenepack.susi;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The socket factory for https requests to the SUSI server, made from the given TLS context.
 */
public class SusiSSLSocketFactory extends SSLSocketFactory {
    public SusiSSLSocketFactory(SSLContext context) {
        super(context.getSocketFactory());
    }
}
