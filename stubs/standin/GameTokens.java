/*
 * A plain stand-in for the game token server, which is not rebuilt. Mounted on the stand-in
 * server at /gametoken/v1/: GET /gametoken/v1/<game service id> issues a new token for that id,
 * as {"token": "..."}; a request without an id is answered 404.
 */
package standin;

import java.util.UUID;

public final class GameTokens implements StandInServer.Endpoint
{
	public static final String PATH = "/gametoken/v1/";

	@Override
	public StandInServer.Answer handle(StandInServer.Request request)
	{
		if (!request.path.startsWith(PATH) || request.path.length() == PATH.length()) {
			return new StandInServer.Answer(404, "");
		}
		String token = request.path.substring(PATH.length()) + "." + UUID.randomUUID();
		return new StandInServer.Answer(200, "{\"token\":\"" + token + "\"}").header("Content-Type", "application/json");
	}
}
