/*
 * A plain stand-in for the install attribution service (HasOffers / Tune) that receives the SDK's
 * attribution events. That service is not rebuilt: each event is kept in memory with its
 * attributes and logged; nothing leaves the device.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AttributionService
{
	/** One event as the service received it. */
	public static final class Event
	{
		public final String name;
		public final Map<String, String> attributes;

		Event(String name, Map<String, String> attributes)
		{
			this.name = name;
			this.attributes = attributes;
		}
	}

	private static final List<Event> sEvents = new ArrayList<>();

	private AttributionService()
	{
	}

	public static synchronized void measureEvent(String name, Map<String, String> attributes)
	{
		sEvents.add(new Event(name, new LinkedHashMap<>(attributes)));
		System.out.println("[attribution stand-in] " + name + " " + attributes);
	}

	/** The events received so far, oldest first. */
	public static synchronized List<Event> events()
	{
		return new ArrayList<>(sEvents);
	}
}
