package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

/**
 * Receives the answer to a sign in request.
 */
public interface SignInListener extends ResponseListener<SignInResponse> {
}
