package com.telvator.bfglib.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgManager;

/**
 * An example game: its first activity starts the SDK and forwards its own lifecycle to it. That is
 * all a game has to do; everything else comes from the SDK. It is a support FragmentActivity, as
 * the rating prompt and the placement debug dialog need.
 */
public class ExampleGameActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bfgManager.initializeWithActivity(this, savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		bfgManager.start(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		bfgManager.stop(this);
	}
}
