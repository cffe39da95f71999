package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a forgot password request.
 */
public class ForgotPasswordResponse {
    public String status;
    public String error;
}
