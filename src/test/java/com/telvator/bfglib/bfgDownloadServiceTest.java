package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DataFiles;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadServiceTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final byte[] mContent = new byte[100000];
	private StandInServer mServer;
	private String mUrl;
	private File mTarget;
	private bfgDownloadDb mDb;

	@Before
	public void setUp() throws Exception
	{
		// Each byte is i times 31, cut to a byte (for i = 9, 279 gives 23), so the content varies
		// and a misplaced append shows in the array comparison.
		for (int i = 0; i < mContent.length; i++) {
			mContent[i] = (byte) (i * 31);
		}
		File served = new File(mContext.getCacheDir(), "served/pkg");
		served.mkdirs();
		Files.write(new File(served, "level.dat").toPath(), mContent);
		mServer = StandInServer.start();
		// The handler maps "/data/" to the parent folder, so "/data/pkg/level.dat" reads
		// served/pkg/level.dat.
		mServer.handle("/data/", new DataFiles("/data/", served.getParentFile()));
		mUrl = mServer.url() + "/data/pkg/level.dat";
		mTarget = new File(mContext.getFilesDir(), "level.dat");
		mDb = new bfgDownloadDb(mContext);
		mDb.open();
	}

	@After
	public void tearDown()
	{
		mDb.close();
		mServer.stop();
	}

	private void download(String resume)
	{
		Intent intent = new Intent(mContext, bfgDownloadService.class).putExtra("url", mUrl)
				.putExtra("filename", mTarget.getAbsolutePath()).putExtra("component", "game").putExtra("resume", resume);
		// onHandleIntent is called directly, so the whole download runs on the test thread before
		// this returns.
		Robolectric.buildIntentService(bfgDownloadService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void resumeAsksForTheRestAndAppendsIt() throws Exception
	{
		// A 30000-byte part file, so the expected request header is the open range "bytes=30000-".
		Files.write(mTarget.toPath(), Arrays.copyOf(mContent, 30000));

		download("yes");

		assertEquals("bytes=30000-", mServer.requests("/data/").get(0).header("Range"));
		assertArrayEquals(mContent, Files.readAllBytes(mTarget.toPath()));
		assertEquals(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS, mDb.getDownloadStatus(mUrl));
		assertEquals(mContent.length, mDb.getDownloadSize(mUrl));
	}

	@Test
	public void withoutResumeAPartFileIsReplaced() throws Exception
	{
		// Without resume, no Range header is sent and the file ends up holding exactly the served
		// content.
		Files.write(mTarget.toPath(), new byte[70000]);

		download("no");

		assertEquals(null, mServer.requests("/data/").get(0).header("Range"));
		assertArrayEquals(mContent, Files.readAllBytes(mTarget.toPath()));
	}

	@Test
	public void missingFileIsAnError()
	{
		// No such file is in the served folder.
		mUrl = mServer.url() + "/data/pkg/none.dat";

		download("no");

		assertEquals(bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, mDb.getDownloadStatus(mUrl));
	}
}
