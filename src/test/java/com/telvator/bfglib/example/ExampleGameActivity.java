package com.telvator.bfglib.example;

import android.app.Activity;
import android.os.Bundle;

import com.telvator.bfglib.bfgManager;

/**
 * An example game: its first activity starts the SDK and forwards its own lifecycle to it. That is
 * all a game has to do; everything else comes from the SDK.
 */
public class ExampleGameActivity extends Activity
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
