package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

/**
 * Receives the answer to a forgot password request.
 */
public interface ForgotPasswordListener extends ResponseListener<ForgotPasswordResponse> {
}
