package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a sign up request.
 */
public class SignUpResponse {
    public String status;
    public String error;
}
