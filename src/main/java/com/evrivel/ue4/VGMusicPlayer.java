/*
 * Plays one music track at a time through an Android MediaPlayer and fades its volume over game
 * ticks. FadeIn turns the song name into a file path or an entry in an expansion zip, then creates
 * the player and prepares it asynchronously. When preparation finishes, onPrepared sets the
 * starting volume and begins playback. The caller then calls Tick with elapsed seconds, which
 * counts down FadeTimeLeft and calls UpdateVolume to blend between FadeOutVolume and FadeInVolume,
 * scaled by the activity's multiplier for the volume class. A finished fade-out, a zero-length
 * FadeOut, a playback error or a non-looping completion all reach Stop, which releases the player
 * so a later FadeIn can create a new one.
 */
package com.evrivel.ue4;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

class VGMusicPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener 
{ 
    /**
     * Null whenever no track is loaded. FadeIn acts only while it is null, and the other controls
     * act only while it is not.
     */
    private MediaPlayer mediaPlayer;  

    public GameActivity App;
    /**
     * Index into App.volumeMultiplier, read every time a volume is applied.
     */
    public byte VolumeClassID;
    public long SongLength;
    public long SongOffset;
    /**
     * Passed to APKExpansionSupport as the main expansion version when the zip is looked up.
     */
    public int ObbVersion;

    /**
     * Nesting depth of Pause calls. Playback restarts only once each Pause has been matched by a
     * Resume, and Tick freezes any fade while this is above zero.
     */
    private int PauseCounter;

    public String FileName;
    public boolean Looping;
    private float FadeInTime;
    private float FadeOutTime;
    /**
     * Level reached at the end of a fade-in and used as the start of a fade-out.
     */
    private float FadeInVolume;
    /**
     * The other end of the blend: the start of a fade-in and the end of a fade-out. It is 0 until
     * the first FadeOut sets it.
     */
    private float FadeOutVolume;
    /**
     * Seconds left in the current fade. Fade-in and fade-out share it, so starting one replaces
     * the other's countdown.
     */
    private float FadeTimeLeft;
    /**
     * Set by Stop and cleared by FadeIn. While it is true, Tick does nothing and returns false.
     */
    private boolean Finished;

    @Override
    public boolean onError ( MediaPlayer mp, int what, int extra )  
    {  
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion. The broken player is released, so the track ends and a new one can start.
        GameActivity.Log.debug(" + + + MEDIA PLAYER ERROR in " + what + ", " + extra );
        Stop();

        return true;  
    }  

    @Override  
    public void onCompletion ( MediaPlayer mp )  
    {
        // Looping was cleared by FadeOut or Stop, or never set, so the track ends here. Otherwise
        // it plays again from the start.
        if (Looping == false)
        {
            Stop();
        }
        else
        {
            mediaPlayer.start();
        }
    } 

    public void onPrepared( MediaPlayer mp )
    {
        GameActivity.Log.debug(" + + + MEDIA PLAYER OnPrepared");

        // A fade-in starts from whatever FadeOutVolume the last FadeOut left, or 0 if there was
        // none.
        if ( this.FadeInTime > 0.0 ) {
            /* Fading in: start at the fade-out volume. */
            float playerVolume = this.FadeOutVolume * App.volumeMultiplier[ this.VolumeClassID ];
            mediaPlayer.setVolume(playerVolume, playerVolume);
        } else {
            /* Not fading in: go straight to the target volume. */
            float playerVolume = this.FadeInVolume * App.volumeMultiplier[ this.VolumeClassID ];
            mediaPlayer.setVolume(playerVolume, playerVolume);
        }

        mediaPlayer.setLooping(this.Looping);
        mediaPlayer.start();
    }

    public void FadeIn(String songToPlay, float fadeIn, float fadeOutVolume, byte volumeClass, boolean absolutePath ) throws IOException 
    {
        // A FadeIn made while a track is loaded is ignored, so the current track must be stopped
        // first.
        if ( this.mediaPlayer == null ) 
        {
            this.FileName = songToPlay;
            String assetFile = this.FileName;

            android.content.res.AssetFileDescriptor assetFileDescriptor = null;
            ZipResourceFile expansionFile = null;

            // An absolute path is used as it is. Otherwise the code tries the main expansion zip,
            // then an OBB file under external storage, then a plain directory on external storage.
            if ( ! absolutePath ) {
                String pathToUE4Dir = "";
                PackageManager packMan = App.getPackageManager();
                String packageName = App.getPackageName();
                // Fallback project name is the last package segment, so "com.talbedor.metalfist"
                // gives "metalfist".
                String projectName = packageName.substring(packageName.lastIndexOf('.') + 1);
                String packageVersion = "";

                // attempt to get the project name from the application metadata
                try {
                    // If this throws, packageVersion stays empty, and the OBB path below becomes
                    // "main..<package>.obb".
                    packageVersion = String.valueOf(packMan.getPackageInfo(packageName, 0).versionCode);
                    ApplicationInfo ai = packMan.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    if (aBundle.containsKey("com.evrivel.ue4.GameActivity.ProjectName")) {
                        projectName = aBundle.getString("com.evrivel.ue4.GameActivity.ProjectName");
                        GameActivity.Log.debug(" + + + MEDIA PLAYER Found ProjectName = " + projectName);
                    } else {
                        GameActivity.Log.debug(" + + + MEDIA PLAYER Did not find ProjectName, using package name = " + projectName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    GameActivity.Log.debug(" + + + MEDIA PLAYER Failed to load meta-data: NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    GameActivity.Log.debug(" + + + MEDIA PLAYER Failed to load meta-data: NullPointer: " + e.getMessage());
                }

                GameActivity.Log.debug(" + + + MEDIA Trying to get main Expansion File");

                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(App.getApplicationContext(), this.ObbVersion, 0);
                if( expansionFile == null )
                {
                    String obb2Path = android.os.Environment.getExternalStorageDirectory().getPath() + "/obb/" + packageName + "/main." + packageVersion + "." + packageName + ".obb";
                    GameActivity.Log.debug(" + + + MEDIA PLAYER Main Expansion File not found. Looking for OBB2 at: " + obb2Path);
                    if (new File(obb2Path).exists()) {
                        try {
                            expansionFile = APKExpansionSupport.getResourceZipFile(new String[] {obb2Path});
                        } catch (IOException e) {
                            GameActivity.Log.debug(" + + + MEDIA PLAYER Get Expansion from OBB2 IOException.");
                            expansionFile = null;
                            // just fall through... the later test will handle that
                        }
                    }

                    if (expansionFile == null) {
                        GameActivity.Log.debug(" + + + MEDIA PLAYER OBB2 not found. Trying to get music asset from UE4Game dir.");
                        pathToUE4Dir = android.os.Environment.getExternalStorageDirectory().getPath() + "/UE4Game/" + projectName + "/";
                    }
                }
                // When a zip was found, pathToUE4Dir is empty, so song "Intro" in project "Game"
                // becomes the zip entry "Game/Intro.mp3".
                assetFile = pathToUE4Dir + projectName + "/" + songToPlay + ".mp3";
            }

            // A null descriptor, whether from no zip or from the lookup, makes the player open
            // assetFile as a plain path below.
            if ( ! absolutePath && expansionFile != null ) {
                GameActivity.Log.debug(" + + + MEDIA PLAYER Trying to get File Descriptor from: " + assetFile);
                assetFileDescriptor = expansionFile.getAssetFileDescriptor( assetFile );  
            }
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnCompletionListener(this);

            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            /* TODO: don't mix IO methods like this! */

            // A source that cannot be set releases the player, so a later FadeIn can start again.
            // The player keeps its own copy of the descriptor.
            try {
                if ( assetFileDescriptor == null ) {
                    GameActivity.Log.debug(" + + + MEDIA PLAYER No file descriptor. Setting Source from: " + assetFile);
                    this.mediaPlayer.setDataSource(assetFile);
                } else {
                    GameActivity.Log.debug(" + + + MEDIA PLAYER Playing music from file descriptor." );
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                }
            } catch (IOException e) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                throw e;
            } finally {
                // The descriptor is closed after both success and failure of setDataSource.
                if ( assetFileDescriptor != null ) {
                    assetFileDescriptor.close();
                }
            }
            // These must be set before prepareAsync, because onPrepared reads FadeInTime,
            // FadeInVolume and VolumeClassID. A new track is not finished and has no fade-out
            // left over from the one before.
            this.Finished = false;
            this.FadeOutTime = 0.0f;
            this.FadeInTime = this.FadeTimeLeft = fadeIn;
            this.FadeInVolume = fadeOutVolume;
            this.VolumeClassID = volumeClass;

            GameActivity.Log.debug(" + + + MEDIA PLAYER Prepare Async" );
            // This returns at once. Sound only starts in onPrepared, so Tick may count down a fade
            // before any audio plays.
            mediaPlayer.prepareAsync();
        }

    }

    public void FadeOut( float fadeOut, float fadeInVolume ) 
    {
        if ( this.mediaPlayer != null ) 
        {
            // Cleared so that onCompletion stops the track instead of restarting it if it ends
            // during the fade.
            this.Looping = false;
            this.mediaPlayer.setLooping( false );
            this.FadeOutTime = this.FadeTimeLeft = fadeOut;
            this.FadeOutVolume = fadeInVolume;

            if ( this.FadeOutTime > 0.0 ) {
                // Jumps to FadeInVolume so the fade-out starts from the fade-in's target, even if
                // a fade-in was still running.
                float playerVolume = this.FadeInVolume * App.volumeMultiplier[ this.VolumeClassID ];
                mediaPlayer.setVolume(playerVolume, playerVolume);
            } else {
                // A zero or negative duration stops the track at once.
                this.Stop();
            }
        }
    }

    public void Pause()
    {
        if (mediaPlayer != null)
        {
            // Only the first of nested pauses touches the player.
            if (PauseCounter == 0)
            {
                mediaPlayer.pause();
            }
            PauseCounter ++;
        }
    }
    public void Resume()
    {
        if (mediaPlayer != null)
        {
            PauseCounter --;
            // Clamped at zero, so extra Resume calls never push the count negative.
            if (PauseCounter <= 0)
            {
                PauseCounter = 0;
                mediaPlayer.start();
            }
        }
    }
    public void Resume(boolean force)
    {
        if (mediaPlayer != null)
        {
            if (force)
            {
                // Force drops every outstanding pause, so the decrement below goes to -1, is
                // clamped to 0, and playback restarts.
                PauseCounter = 0;
            }
            PauseCounter --;
            if (PauseCounter <= 0)
            {
                PauseCounter = 0;
                mediaPlayer.start();
            }
        }
    }
    public boolean IsPaused()
    {
        // The result depends only on the counter, which Stop resets, so it is false once no track
        // is loaded.
        return PauseCounter > 0;
    }

    public void Stop()
    {
        if (mediaPlayer != null)
        {
            this.Looping = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            this.Finished = true;
            PauseCounter = 0;
        }
    }

    /**
     * Returns true while the track is still live, so the caller can drop the player once it
     * returns false.
     */
    public boolean Tick(float deltaTime)
    {
        if (!this.Finished && !this.IsPaused())
        {
            this.FadeTimeLeft -= deltaTime;
            // Clamped so that UpdateVolume's fraction stays within 0 to 1.
            if (this.FadeTimeLeft < 0.0f)
            {
                this.FadeTimeLeft = 0.0f;
            }

            if (this.FadeOutTime > 0.0 || this.FadeInTime > 0.0 )
            {
                UpdateVolume();
            }

            if (this.FadeTimeLeft <= 0.0f)
            {
                // Stop sets Finished, so Tick returns false on the same tick a fade-out completes.
                if (this.FadeOutTime > 0.0f) 
                {
                    this.FadeOutTime = 0.0f;
                    this.Stop();
                }
                if (this.FadeInTime > 0.0f)
                {
                    //set this to 0.0f once the fade in is finished
                    this.FadeInTime = 0.0f;
                }
            }
        }
        return !this.Finished;
    }

    public void UpdateVolume()
    {
        if (mediaPlayer != null)
        {
            // Stays 1 when no fade runs, which gives exactly FadeInVolume.
            float fadeFraction = 1;
            // A fade-out takes priority over a fade-in that has not cleared. Its fraction runs
            // from 1 down to 0, while a fade-in's fraction runs from 0 up to 1.
            if ( this.FadeOutTime > 0.0 ) {
                fadeFraction = this.FadeTimeLeft / this.FadeOutTime;
            } else if ( this.FadeInTime > 0.0 ) {
                fadeFraction = 1.0f - this.FadeTimeLeft / this.FadeInTime;
            }
            // Fade-out example: FadeOutTime 4, FadeTimeLeft 1 gives fraction 0.25. With
            // FadeInVolume 0.8 and FadeOutVolume 0.2, the level is 0.2 + 0.6 × 0.25 = 0.35.
            // Fade-in example: FadeInTime 2, FadeTimeLeft 0.5 gives fraction 0.75, so 0 → 0.8
            // yields 0.6.
            float fullVolumeFraction = this.FadeOutVolume + ( this.FadeInVolume - this.FadeOutVolume ) * fadeFraction;
            float playerVolume = fullVolumeFraction * App.volumeMultiplier[ this.VolumeClassID ];
            mediaPlayer.setVolume(playerVolume, playerVolume);
        }
    }

};
