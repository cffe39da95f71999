package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/**
 * Receives the answer to a SUSI request.
 *
 * @param <T> the response type.
 */
public interface ResponseListener<T> {
    /**
     * @param response  the parsed response, or null if the request failed.
     * @param exception set if the server could not be reached in time, otherwise null.
     */
    void onResponse(T response, SocketTimeoutException exception);
}
