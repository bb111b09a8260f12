/*
 * Exercises VGMusicPlayer against Robolectric's ShadowMediaPlayer, which accepts only sources
 * registered through addMediaInfo or addException. play() attaches the started activity and calls
 * FadeIn at volume 0.8 for class 1, whose multiplier setUp sets to 0.5, so a player at full volume
 * reports 0.4. state and volume read the player's private mediaPlayer field by reflection and ask
 * its shadow. Tests cover finding a song by absolute path, under the UE4Game folder or in the
 * expansion zip, then the fade volumes that Tick steps, nested Pause and Resume, Stop and FadeOut
 * releasing the player, and playing again after an error.
 */
package com.evrivel.ue4;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VGMusicPlayerTest
{
	/**
	 * Absolute path registered in setUp, so any test may play it with absolutePath true.
	 */
	private static final String SONG = "/music/Theme.mp3";
	/**
	 * Written as the expansion zip entry's data; the descriptor transform reads these bytes back
	 * to name the source.
	 */
	private static final byte[] SONG_BYTES = "ID3 theme".getBytes(UTF_8);

	private GameActivity app;

	@Before
	public void setUp()
	{
		app = Game.start();
		// Class 1's multiplier, which halves every volume the player sets.
		app.volumeMultiplier[1] = 0.5f;
		// Registered with a duration of 60000 ms and a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(60000, 0));
	}

	@Test
	public void playsSongByAbsolutePathFromExpansionFileOrFromUE4GameFolder() throws Exception
	{
		assertEquals(State.STARTED, state(play(new VGMusicPlayer(), SONG, 0f, true)));

		// A relative name is expected to resolve to "<name>.mp3" under UE4Game/metalfist/metalfist
		// in external storage.
		String ue4Game = Environment.getExternalStorageDirectory() + "/UE4Game/metalfist/metalfist/Theme.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ue4Game), new MediaInfo(60000, 0));
		assertEquals(State.STARTED, state(play(new VGMusicPlayer(), "Theme", 0f, false)));

		// Robolectric has no shared storage, so no OBB folder, until one is added.
		ShadowEnvironment.addExternalDir("shared");
		// Named main.<version>.<package>.obb, with version 3 to match the ObbVersion set below.
		File obb = new File(app.getObbDir(), "main.3.com.talbedor.metalfist.obb");
		String name = "metalfist/Theme.mp3";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			ZipEntry entry = new ZipEntry(name);
			// A STORED entry needs its size and CRC before putNextEntry, and it keeps the bytes
			// uncompressed at a fixed offset in the file.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(SONG_BYTES.length);
			CRC32 crc = new CRC32();
			crc.update(SONG_BYTES);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(SONG_BYTES);
		}
		// Each opening gives a new descriptor, so a descriptor is known by the bytes at its offset.
		DataSource.setFileDescriptorTransform((fd, offset) ->
		{
			ByteBuffer bytes = ByteBuffer.allocate(SONG_BYTES.length);
			try
			{
				// Positional read at the offset, so the descriptor's own position is left as it
				// was.
				new FileInputStream(fd).getChannel().read(bytes, offset);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			// Registration and playback both map to "fd:ID3 theme", whichever descriptor they use.
			return "fd:" + new String(bytes.array(), UTF_8);
		});
		try (RandomAccessFile file = new RandomAccessFile(obb, "r"))
		{
			// The entry's data follows its 30-byte local header and its name.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFD(), 30 + name.length(), SONG_BYTES.length), new MediaInfo(60000, 0));
		}
		VGMusicPlayer player = new VGMusicPlayer();
		// Version 3 points the player at the main.3 file written above.
		player.ObbVersion = 3;
		assertEquals(State.STARTED, state(play(player, "Theme", 0f, false)));
	}

	@Test
	public void startsAtFadeOutVolumeWhenFadingInElseAtTargetVolume() throws Exception
	{
		VGMusicPlayer fading = new VGMusicPlayer();
		// As an earlier fade-out leaves it.
		ReflectionHelpers.setField(fading, "FadeOutVolume", 0.2f);
		// A fade-in starts at the fade-out volume scaled by the class: 0.2 × 0.5 = 0.1.
		assertEquals(0.1f, volume(play(fading, SONG, 2f, true)), 1e-6f);

		// With no fade-in it starts at the target: 0.8 × 0.5 = 0.4.
		assertEquals(0.4f, volume(play(new VGMusicPlayer(), SONG, 0f, true)), 1e-6f);
	}

	@Test
	public void tickMovesVolumeToTarget() throws Exception
	{
		VGMusicPlayer player = play(new VGMusicPlayer(), SONG, 2f, true);

		// A quarter of the 2 s fade gives 0.8 × 0.25 × 0.5 = 0.1, which fits a fresh player fading
		// in from 0.
		assertTrue(player.Tick(0.5f));
		assertEquals(0.1f, volume(player), 1e-6f);
		// A tick past the end of the fade holds the target 0.4, and Tick keeps returning true
		// while the song plays.
		assertTrue(player.Tick(5f));
		assertEquals(0.4f, volume(player), 1e-6f);
	}

	@Test
	public void fadeOutFadesThenStops() throws Exception
	{
		VGMusicPlayer player = play(new VGMusicPlayer(), SONG, 0f, true);
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");

		player.FadeOut(2f, 0.2f);
		assertTrue(player.Tick(1.5f));
		// (0.2 + (0.8 - 0.2) * 0.5 / 2) * 0.5
		assertEquals(0.175f, volume(player), 1e-6f);
		// Reaching the end of the fade-out makes Tick return false and releases the player.
		assertFalse(player.Tick(0.5f));
		// The last volume set before release is the fade-out target: 0.2 × 0.5 = 0.1.
		assertEquals(0.1f, shadowOf(mediaPlayer).getLeftVolume(), 1e-6f);
		assertEquals(State.END, shadowOf(mediaPlayer).getState());
	}

	@Test
	public void pauseAndResumeNest() throws Exception
	{
		VGMusicPlayer player = play(new VGMusicPlayer(), SONG, 0f, true);

		player.Pause();
		player.Pause();
		player.Resume();
		// Two pauses and one resume leave it paused, so pauses are counted.
		assertTrue(player.IsPaused());
		assertEquals(State.PAUSED, state(player));
		player.Resume();
		assertEquals(State.STARTED, state(player));

		// A resume too many gives no credit; a forced one ends every pause.
		player.Resume();
		player.Pause();
		player.Pause();
		assertEquals(State.PAUSED, state(player));
		player.Resume(true);
		assertFalse(player.IsPaused());
		assertEquals(State.STARTED, state(player));
	}

	@Test
	public void stopOrFadeOutWithoutTimeReleases() throws Exception
	{
		for (boolean fadeOut : new boolean[] { false, true })
		{
			VGMusicPlayer player = play(new VGMusicPlayer(), SONG, 0f, true);
			MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
			if (fadeOut)
			{
				// A fade-out over no time releases at once, as Stop does.
				player.FadeOut(0f, 0f);
			}
			else
			{
				player.Stop();
			}
			assertEquals(State.END, shadowOf(mediaPlayer).getState());
			// After release, Tick returns false.
			assertFalse(player.Tick(0.1f));
		}
	}

	@Test
	public void aTrackAfterStopErrorOrFailedStartPlaysAndFades() throws Exception
	{
		VGMusicPlayer player = play(new VGMusicPlayer(), SONG, 0f, true);
		player.FadeOut(2f, 0.2f);
		player.Stop();
		// The new track fades in from 0.2, the fade-out target that the stopped fade left behind.
		play(player, SONG, 2f, true);
		assertTrue(player.Tick(0.5f));
		// (0.2 + (0.8 - 0.2) * 0.25) * 0.5
		assertEquals(0.175f, volume(player), 1e-6f);
		assertTrue(player.Tick(5f));
		assertEquals(State.STARTED, state(player));

		// Raises a player error through the shadow.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// After the error, Tick returns false.
		assertFalse(player.Tick(0.1f));
		// The same object plays again after the error.
		assertEquals(State.STARTED, state(play(player, SONG, 0f, true)));

		player.Stop();
		String missing = "/music/Missing.mp3";
		// Registered to throw, so setting this source fails with FileNotFoundException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
		// FadeIn passes the exception on to its caller.
		assertThrows(FileNotFoundException.class, () -> play(player, missing, 0f, true));
		// A failed start does not block the next FadeIn.
		assertEquals(State.STARTED, state(play(player, SONG, 0f, true)));
	}

	/** Plays at volume 0.8 of class 1, whose multiplier is 0.5. */
	private VGMusicPlayer play(VGMusicPlayer player, String song, float fadeIn, boolean absolutePath) throws IOException
	{
		player.App = app;
		player.FadeIn(song, fadeIn, 0.8f, (byte) 1, absolutePath);
		// Runs work posted to the main looper, so the player has started before the test reads its
		// state.
		Game.idle();
		return player;
	}

	private static State state(VGMusicPlayer player)
	{
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).getState();
	}

	private static float volume(VGMusicPlayer player)
	{
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).getLeftVolume();
	}
}
