/*
 * Checks that initializeSingletons runs each ClassDependency only after the steps it names and
 * returns only once all have run, and that a step which throws still releases the steps that
 * depend on it.
 */
package com.telvator.bfglib.BackgroundInitialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundInitializationTest
{
	/**
	 * Synchronized because the steps may record their names from several threads.
	 */
	private final List<String> mOrder = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Each step sleeps 20 ms, so a dependant started too early would likely show in the order,
	 * then records its name, and throws if told to fail.
	 */
	private ClassDependency step(final String name, final boolean fails, String... dependsOn)
	{
		return new ClassDependency(name, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					throw new AssertionError(e);
				}
				mOrder.add(name);
				if (fails)
				{
					throw new IllegalStateException("step failed");
				}
			}
		}, dependsOn);
	}

	@Test
	public void stepsRunAfterTheirDependenciesAndAllHaveRunOnReturn()
	{
		// Listed in reverse order; "settings" fails and still releases the steps that need it.
		ArrayList<ClassDependency> steps = new ArrayList<>(Arrays.asList(
				step("reporting", false, "settings", "bus"),
				step("bus", false, "settings"),
				step("time", false, "settings", "bus"),
				step("settings", true)));

		new BackgroundInitialization().initializeSingletons(steps);

		// All four ran before the call returned: settings first, then bus, which the other two
		// need, then reporting and time in either order.
		assertEquals(4, mOrder.size());
		assertEquals("settings", mOrder.get(0));
		assertEquals("bus", mOrder.get(1));
		assertTrue(mOrder.containsAll(Arrays.asList("reporting", "time")));
	}
}
