package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a sign in request: the error, or on success the user's token.
 */
public class SignInResponse {
    public String error;
    public String token;
}
