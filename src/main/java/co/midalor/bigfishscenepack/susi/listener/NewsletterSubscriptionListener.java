package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

/**
 * Receives the answer to a newsletter subscription request.
 */
public interface NewsletterSubscriptionListener extends ResponseListener<NewsletterSubscriptionResponse> {
}
