package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a newsletter subscription request.
 */
public class NewsletterSubscriptionResponse {
    public String status;
    public String error;
}
