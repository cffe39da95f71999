package com.telvator.bfglib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: records the notifications posted under the given names, in order.
 */
public final class Posted
{
	private final List<NSNotification> mSeen = new CopyOnWriteArrayList<>();

	public Posted(String... names)
	{
		for (String name : names) {
			NSNotificationCenter.AddObserver(this, "record", name, null);
		}
	}

	public void record(NSNotification notification)
	{
		mSeen.add(notification);
	}

	/** Runs the SDK until a notification of this name is posted; returns its object. */
	public Object await(final String name)
	{
		SdkTestSupport.runUntil(name, () -> names().contains(name));
		for (NSNotification notification : mSeen) {
			if (notification.getName().equals(name)) {
				return notification.getObject();
			}
		}
		return null;
	}

	/** The names posted so far, in order. */
	public List<String> names()
	{
		List<String> names = new ArrayList<>();
		for (NSNotification notification : mSeen) {
			names.add(notification.getName());
		}
		return names;
	}

	public void clear()
	{
		mSeen.clear();
	}
}
