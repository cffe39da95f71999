/*
 * A plain stand-in for the account server (SUSI), a sign-in service that is not rebuilt. Mounted on
 * the stand-in server at /sallig/ and /api/rave/, it keeps its accounts in memory and answers from
 * the request:
 * - POST /sallig/signin (form email_login, pass): the account's token; an unknown email or a wrong
 *   password is an error.
 * - POST /sallig/forgotpass (form email_forgot): success for an email that has an account.
 * - POST /api/rave/signup (JSON email, pass, newsletter, optIn "yes"/"no"): a new account, subscribed
 *   to the newsletter on "yes", and its token; an email that has an account is an error.
 * - POST /api/rave/newsletter/status (JSON hmid, newsletter, subscribe): subscribes the account or
 *   not; an unknown hmid is an error.
 * Success is {"status":"success"} (with "token"), an error {"status":"error","error":"..."}. The token
 * an account hands out is its hmid, which the sign-in SDK's stand-in keeps as the user's id.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SusiAccounts implements StandInServer.Endpoint
{
	private static final class Account
	{
		String password;
		String hmid;
		final Set<String> newsletters = new HashSet<>();
	}

	/** Accounts by email. */
	private final Map<String, Account> mAccounts = new HashMap<>();

	/** Mounts a new account server, with no accounts, on the stand-in server. */
	public static SusiAccounts mount(StandInServer server)
	{
		SusiAccounts accounts = new SusiAccounts();
		server.handle("/sallig/", accounts).handle("/api/rave/", accounts);
		return accounts;
	}

	@Override
	public synchronized StandInServer.Answer handle(StandInServer.Request request) throws UnsupportedEncodingException
	{
		try
		{
			switch (request.path)
			{
				case "/sallig/signin":
					return signIn(form(request.body));
				case "/sallig/forgotpass":
					Map<String, String> form = form(request.body);
					return mAccounts.containsKey(form.get("email_forgot")) ? success(null) : error("No account has this email address.");
				case "/api/rave/signup":
					return signUp(new JSONObject(request.body));
				case "/api/rave/newsletter/status":
					return newsletterStatus(new JSONObject(request.body));
				default:
					return new StandInServer.Answer(404, "");
			}
		}
		catch (JSONException e)
		{
			return new StandInServer.Answer(400, "");
		}
	}

	private StandInServer.Answer signIn(Map<String, String> form) throws JSONException
	{
		Account account = mAccounts.get(form.get("email_login"));
		if (account == null)
		{
			return error("No account has this email address.");
		}
		return account.password.equals(form.get("pass")) ? success(account.hmid) : error("The password is wrong.");
	}

	private StandInServer.Answer signUp(JSONObject body) throws JSONException
	{
		String email = body.getString("email");
		if (mAccounts.containsKey(email))
		{
			return error("An account already has this email address.");
		}
		Account account = new Account();
		account.password = body.getString("pass");
		account.hmid = UUID.randomUUID().toString();
		if ("yes".equals(body.optString("optIn")))
		{
			account.newsletters.add(body.optString("newsletter"));
		}
		mAccounts.put(email, account);
		return success(account.hmid);
	}

	private StandInServer.Answer newsletterStatus(JSONObject body) throws JSONException
	{
		for (Account account : mAccounts.values())
		{
			if (account.hmid.equals(body.optString("hmid")))
			{
				if (body.getBoolean("subscribe"))
				{
					account.newsletters.add(body.optString("newsletter"));
				}
				else
				{
					account.newsletters.remove(body.optString("newsletter"));
				}
				return success(null);
			}
		}
		return error("No account has this hmid.");
	}

	private static Map<String, String> form(String body) throws UnsupportedEncodingException
	{
		Map<String, String> fields = new HashMap<>();
		for (String field : body.split("&"))
		{
			int equals = field.indexOf('=');
			if (equals > 0)
			{
				fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static StandInServer.Answer success(String token) throws JSONException
	{
		return json(new JSONObject().put("status", "success").putOpt("token", token));
	}

	private static StandInServer.Answer error(String message) throws JSONException
	{
		return json(new JSONObject().put("status", "error").put("error", message));
	}

	private static StandInServer.Answer json(JSONObject body)
	{
		return new StandInServer.Answer(200, body.toString()).header("Content-Type", "application/json");
	}
}
