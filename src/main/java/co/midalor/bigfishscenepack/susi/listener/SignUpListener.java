package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

/**
 * Receives the answer to a sign up request.
 */
public interface SignUpListener extends ResponseListener<SignUpResponse> {
}
