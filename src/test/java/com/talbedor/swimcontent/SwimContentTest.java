/*
 * Tests SwimContent's downloads against a local HttpServer. The "/" context answers /content.cfg
 * with a list of level.dat, map.dat and gone.dat, a 404 for /gone.dat, and "data of <path>" for
 * any other path. /blank.dat answers 204 with no body, and /stall.dat never answers until
 * released. The test class is its own delegate and records each callback as a line in told, which
 * download() and Game.waitFor poll. setUp waits for "initialized true" and then clears told, so
 * each test sees only its own callbacks.
 */
package com.talbedor.swimcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrivel.ue4.Game;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SwimContent is a process-wide singleton whose worker outlives each test, so each test gives it
 * its own server, activity, delegate and configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SwimContentTest implements SwimContent.SwimContentDelegate
{
	/** What the delegate was told, in order */
	private final List<String> told = new CopyOnWriteArrayList<String>();
	/**
	 * Holds the /stall.dat handler; completed in tearDown so that its thread can return.
	 */
	private final CompletableFuture<Void> stallReleased = new CompletableFuture<Void>();
	private HttpServer server;
	private Activity activity;
	private SwimContent swim;

	@Before
	public void setUp() throws IOException, InterruptedException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// gone.dat is listed in the configuration but answers 404, so it is listed yet missing
			// from the server.
			byte[] bytes = (path.equals("/content.cfg") ? "level.dat\nmap.dat\ngone.dat\n" : path.equals("/gone.dat") ? "not found" : "data of " + path).getBytes();
			// The length is the exact byte count; "data of /level.dat" is 18 bytes.
			exchange.sendResponseHeaders(path.equals("/gone.dat") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// The longer context matches /blank.dat ahead of "/".
		server.createContext("/blank.dat", exchange ->
		{
			// A length of −1 sends the headers with no body at all.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		// Neither headers nor a body are ever sent, so only the download's own ending reaches the
		// delegate, which the test expects as a connection error.
		server.createContext("/stall.dat", exchange -> stallReleased.join());
		server.start();
		activity = Robolectric.setupActivity(Activity.class);
		// Singleton tied to this test's activity.
		swim = SwimContent.getInstance(activity);
		assertTrue(swim.initWith(this));
		// Points SwimContent at this server, with content.cfg as its configuration file.
		swim.setConfiguration("http://127.0.0.1:" + server.getAddress().getPort(), "content.cfg", "app", "1.0", "live", true);
		// Reading the configuration is asynchronous, so the test waits for the delegate's report
		// before it downloads.
		Game.waitFor(() -> told.contains("initialized true"));
		told.clear();
	}

	@After
	public void tearDown()
	{
		stallReleased.complete(null);
		server.stop(0);
	}

	@Override
	public void swimContentIsInitialized(boolean aSuccess)
	{
		told.add("initialized " + aSuccess);
	}

	@Override
	public void swimContentUpdateFileDownloadProgress(String aName, float aProgress)
	{
		told.add("progress " + aName + " " + aProgress);
	}

	@Override
	public void swimContentFileDownloadFinished(String aName, int aErrorCode)
	{
		told.add("finished " + aName + " " + aErrorCode);
	}

	private void download(String name) throws InterruptedException
	{
		// getRemoteFile only starts the download; this returns once a finished callback names the
		// file.
		assertTrue(swim.getRemoteFile(name, false));
		Game.waitFor(() -> told.stream().anyMatch(item -> item.startsWith("finished " + name)));
	}

	private byte[] local(String name) throws IOException
	{
		return Files.readAllBytes(new File(swim.getLocalFilePath(name)).toPath());
	}

	@Test
	public void downloadsAFileTheConfigurationLists() throws IOException, InterruptedException
	{
		assertTrue(swim.isReadyToUse());
		assertEquals(SwimContent.SwimFileStatusRemote, swim.getFileStatus("level.dat"));
		download("level.dat");

		// An exact list, so the delegate hears 0.0, then 1.0, then error code 0, and nothing more.
		assertEquals(Arrays.asList("progress level.dat 0.0", "progress level.dat 1.0", "finished level.dat 0"), told);
		assertArrayEquals("data of /level.dat".getBytes(), local("level.dat"));
		// Once downloaded, the file is local as well as remote.
		assertEquals(SwimContent.SwimFileStatusLocalRemote, swim.getFileStatus("level.dat"));
	}

	@Test
	public void downloadsTwoFilesAtOnce() throws IOException, InterruptedException
	{
		// Not waited on, so both downloads are in progress at the same time.
		assertTrue(swim.getRemoteFile("level.dat", false));
		download("map.dat");
		Game.waitFor(() -> told.contains("finished level.dat 0"));

		assertArrayEquals("data of /level.dat".getBytes(), local("level.dat"));
		assertArrayEquals("data of /map.dat".getBytes(), local("map.dat"));
	}

	@Test
	public void aFileTheServerLacksFinishesWithAnError() throws InterruptedException
	{
		download("gone.dat");

		assertEquals("finished gone.dat " + SwimContent.SwimContentErrorCodeFile, told.get(told.size() - 1));
		// With no local copy, the path is the empty string.
		assertEquals("", swim.getLocalFilePath("gone.dat"));
		assertEquals(SwimContent.SwimFileStatusRemote, swim.getFileStatus("gone.dat"));
	}

	@Test
	public void aBodilessAnswerOrAStalledServerEndsTheDownload() throws InterruptedException
	{
		download("blank.dat");
		// A 204 with no body is taken as a file error, not a connection error.
		assertEquals("finished blank.dat " + SwimContent.SwimContentErrorCodeFile, told.get(told.size() - 1));

		download("stall.dat");
		// The stalled answer ends with a connection error.
		assertEquals("finished stall.dat " + SwimContent.SwimContentErrorCodeConnection, told.get(told.size() - 1));
	}

	@Test
	public void cleanDiskFilesDeletesWhatTheConfigurationDropped() throws IOException, InterruptedException
	{
		download("level.dat");
		// A file in SwimContent2 that the configuration does not list.
		File old = new File(activity.getFilesDir(), "SwimContent2/old.dat");
		assertTrue(old.createNewFile());

		// With false, unlisted files go and downloaded listed files stay; with true, those go too.
		assertTrue(swim.cleanDiskFiles(false));
		assertFalse(old.exists());
		assertEquals(SwimContent.SwimFileStatusLocalRemote, swim.getFileStatus("level.dat"));
		assertTrue(swim.cleanDiskFiles(true));
		assertEquals(SwimContent.SwimFileStatusRemote, swim.getFileStatus("level.dat"));
	}

	@Test
	public void removeDirectoryDeletesTheFolderAndItsFiles() throws IOException
	{
		File folder = new File(activity.getFilesDir(), "saves");
		assertTrue(folder.mkdirs());
		assertTrue(new File(folder, "slot1").createNewFile());

		// The name is taken relative to the activity's files folder.
		assertTrue(swim.removeDirectory("saves"));
		assertFalse(folder.exists());
	}
}
