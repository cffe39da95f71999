package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a forgot password request: the error, if it failed.
 */
public class ForgotPasswordResponse {
    public String error;
}
