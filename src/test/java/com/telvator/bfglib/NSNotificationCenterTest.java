/*
 * Checks, under Robolectric, that an observer registered by method name hears notifications on the
 * main thread. A dispatch made on the main thread is heard at once. A dispatch from a worker
 * thread and a delayed post are heard only when the main looper runs, in that order. One
 * notification object posted several times is delivered each time, and after the observer is
 * removed nothing more is heard.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest
{
	/**
	 * Records each notification's object, with a suffix when the call comes off the main looper,
	 * so every list comparison also checks the thread.
	 */
	public static class Listener
	{
		final List<Object> heard = new ArrayList<>();

		public void onHeard(NSNotification notification)
		{
			// AddObserver names this method by the string "onHeard", so the two must match.
			heard.add(notification.getObject() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
		}
	}

	@Test
	public void observersAreCalledByNameOnTheMainThreadAfterTheDelay() throws InterruptedException
	{
		Listener listener = new Listener();
		NSNotificationCenter.AddObserver(listener, "onHeard", "test_event", null);
		// The delay of 2 is matched below by idling the looper for two seconds; a plain idle does
		// not reach it.
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("test_event", "later"), 2);
		// The test runs on the main looper's thread, so this is heard before the call returns, as
		// the first assertion shows.
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("test_event", "now"));
		Thread worker = new Thread(() -> NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("test_event", "from a worker")));
		worker.start();
		// join makes sure the worker's dispatch has returned; it is still unheard, so it was
		// queued for the main looper rather than delivered on the worker.
		worker.join();
		assertEquals(Arrays.asList("now"), listener.heard);

		// idle runs only the tasks already due: the worker's dispatch, not the two-second post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("now", "from a worker"), listener.heard);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("now", "from a worker", "later"), listener.heard);

		// The same notification posted again, while still queued and after its delivery.
		NSNotification again = NSNotification.notificationWithName("test_event", "again");
		// Two posts while the first is still queued, then one after delivery, give three "again"
		// entries in all.
		NSNotificationCenter.PostNotification(again, 0);
		NSNotificationCenter.PostNotification(again, 0);
		shadowOf(Looper.getMainLooper()).idle();
		NSNotificationCenter.PostNotification(again, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("now", "from a worker", "later", "again", "again", "again"), listener.heard);

		NSNotificationCenter.RemoveObserver(listener, "test_event", null);
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("test_event", "unheard"));
		// Still 6: nothing is heard after RemoveObserver.
		assertEquals(6, listener.heard.size());
	}
}
