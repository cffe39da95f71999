package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a sign in request: on success the user's token, hmid and name.
 */
public class SignInResponse {
    public String status;
    public String error;
    public String token;
    public String hmid;
    public String name;
}
