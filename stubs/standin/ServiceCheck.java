/*
 * Part of the stand-in for the SDK vendor's servers: the purchase health check
 * (/serviceCheck/v1/), which answers that the service is up and gives the server's time.
 */
package standin;

public final class ServiceCheck implements StandInServer.Endpoint
{
	@Override
	public StandInServer.Answer handle(StandInServer.Request request)
	{
		String body = "{\"result\":\"ok\",\"serverTime\":" + (System.currentTimeMillis() / 1000) + "}";
		return new StandInServer.Answer(200, body).header("Content-Type", "application/json");
	}
}
