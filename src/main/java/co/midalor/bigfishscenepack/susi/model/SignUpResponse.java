package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a sign up request: the error, or on success the new user's token.
 */
public class SignUpResponse {
    public String error;
    public String token;
}
