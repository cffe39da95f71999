package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import standin.DataFiles;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest
{
	@Test
	public void gameDownloadsAFileAndHearsOfEachOutcome() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File served = new File(context.getCacheDir(), "served");
		new File(served, context.getPackageName()).mkdirs();
		byte[] content = "level data".getBytes("UTF-8");
		Files.write(new File(served, context.getPackageName() + "/level.dat").toPath(), content);
		Files.write(new File(served, context.getPackageName() + "/music.dat").toPath(), new byte[50000]);
		final DataFiles files = new DataFiles("/data/", served);
		// The stop is asked for before the file is served, so the music download is cut short.
		SdkTestSupport.server().handle("/data/", request -> {
			if (request.path.endsWith("music.dat")) {
				bfgDownload.stopDownload("music.dat");
			}
			return files.handle(request);
		});
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put("data_url", SdkTestSupport.server().url() + "/data");
		SdkTestSupport.start(overrides);
		final List<String> heard = new ArrayList<>();
		// Each entry is level.dat's status and size followed by music.dat's status; 10 is the byte
		// length of "level data".
		bfgDownload.setDownloadStatusChangeCallback(() -> {
			heard.add(bfgDownload.getDownloadStatus("level.dat") + "/" + bfgDownload.getDownloadSize("level.dat") + " "
					+ bfgDownload.getDownloadStatus("music.dat"));
		});
		String path = bfgDownload.getLocalStoragePath();

		assertTrue(bfgDownload.beginDownload("level.dat", path + "/level.dat", false));
		assertTrue(bfgDownload.beginDownload("music.dat", path + "/music.dat", false));
		// Drains every started service, but only the download services are run, each synchronously
		// on the test thread.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(bfgDownloadService.class.getName())) {
				Robolectric.buildIntentService(bfgDownloadService.class, started).create().get().onHandleIntent(started);
			}
		}
		// Runs what the services left on the main looper before the recorded callbacks are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		// Each outcome is heard once; a finished download is then dropped from the list.
		assertEquals("[1/10 -1, -1/0 3]", heard.toString());
		assertArrayEquals(content, Files.readAllBytes(new File(path, "level.dat").toPath()));
		// Stopped during the transfer, so fewer than all 50000 bytes were written.
		assertTrue(new File(path, "music.dat").length() < 50000);
		// With Robolectric's 4096-byte blocks, 512 available blocks make exactly 2 MiB and 600
		// free blocks about 2.3 MiB, so whole megabytes come to 2 either way.
		ShadowStatFs.registerStats(path, 1000, 600, 512);
		assertEquals(2, bfgDownload.getLocalStorageFreeMegabytes());

		// Media mounted but its files folder unavailable: no storage path and no free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The activity is only built, not set up; it is enough as the parent the storage path is
		// asked of.
		bfgManager.sharedInstance().setParentViewController(Robolectric.buildActivity(NoExternalFilesActivity.class).get());
		assertNull(bfgDownload.getLocalStoragePath());
		assertEquals(0, bfgDownload.getLocalStorageFreeMegabytes());
	}

	/**
	 * Returns null from getExternalFilesDir, as a device whose external files folder is
	 * unavailable does.
	 */
	public static class NoExternalFilesActivity extends Activity
	{
		@Override
		public File getExternalFilesDir(String type)
		{
			return null;
		}
	}
}
