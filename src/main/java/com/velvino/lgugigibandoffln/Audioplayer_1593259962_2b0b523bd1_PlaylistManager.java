/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each job records its progress through setStatus, which updates the volatile
 * field and also persists the status to SharedPreferences, so the static readStatus helpers can
 * query it from any context. Outcomes are reported as local broadcasts, and a successful load or
 * expand replaces the static currentPlaylist. Cancel requests are caught in onStartCommand before
 * queuing and mark the loader and expander, which the worker checks after each job step.
 */
package com.velvino.lgugigibandoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Core "service" class for Audioplayer_1593259962_2b0b523bd1 that handles loading, expanding and saving of playlists in the background.
 */
public class Audioplayer_1593259962_2b0b523bd1_PlaylistManager extends IntentService 
{
    // Playlist handled
    public static final String ACTION_LOAD = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand; the intent still reaches onHandleIntent, which ignores it.
     */
    public static final String ACTION_CANCEL = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.action.CANCEL";

    // Broadcasts sent
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS with the status name loadPlaylist left, for example STALE or NOT_FOUND,
     * plus the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries the current status name; the filename and playlist id are added only when the
     * caller passes them.
     */
    public static final String BROADCAST_ERROR = "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.velvino.lgugigibandoffln.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below accepts a saved playlist of any age; when absent, onHandleIntent uses
     * 86400000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lgugigibandoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids are read only by the expand action; a missing one is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lgugigibandoffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lgugigibandoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lgugigibandoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lgugigibandoffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lgugigibandoffln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; a null filename still lets it
     * through, and savePlaylist then rejects the null and reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lgugigibandoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.velvino.lgugigibandoffln.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * change it only through setStatus so the persisted copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one cancel every later intent handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent PlaylistFile for either a load or a save, so cancellation and
     * onDestroy can reach whichever is active.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    // Local status change broadcaster
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; it is replaced only after a load or expand
     * succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Android needs a no-argument constructor to create the service; the string names the worker
     * thread.
     */
    public Audioplayer_1593259962_2b0b523bd1_PlaylistManager() 
    {
        super( "Audioplayer_1593259962_2b0b523bd1_PlaylistManager" );
    }

    /**
     * Cuts ACTION_LOAD just before "action", keeping the trailing dot, so the result is the shared
     * prefix of every ACTION_ constant.
     */
    public static String getActionPrefix()
    {
        return ACTION_LOAD.substring( 0, ACTION_LOAD.indexOf( "action" ) );
    }

    /**
     * Builds an explicit intent for this class with a max age of 0, so a load started this way
     * never ends as STALE.
     */
    static Intent createLoadIntent( Context context, String playlistPath )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1593259962_2b0b523bd1_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, playlistPath );

        // A maximum age of 0 accepts a saved playlist of any age

        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Reads the persisted status, so it works without a reference to a running service.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Must use the same preferences file and "STATUS" key as putStatusPref. Returns UNKNOWN when
     * the key is absent; Enum.valueOf throws IllegalArgumentException for a stored name that
     * matches no constant.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", 
                                                              PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled, since every broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;

            if ( loader != null )
            {
                // loadPlaylist and onHandleIntent test isCancelled after the load returns, so this
                // turns a finished load into a cancelled one.
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if ( expander != null )
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if ( status == PlaylistStatus.SAVING )
        {
            // DO NOT CANCEL, SAVE IN PROGRESS
        }
        else
        {
            if ( loader != null && ( loader.state == Playlist.PlaylistFile.State.PENDING || loader.state == Playlist.PlaylistFile.State.RUNNING ) )
            {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, but only while it is pending or running.
        if ( expander != null && ( expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An IOException
     * falls through to the same error broadcast after the stack trace is printed.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null && filename != null && ! "".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            loader = new Playlist.PlaylistFile( playlist );

            try
            {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( filename );
                return;
            }
            catch ( IOException e ) 
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. If the load is
     * cancelled, status stays LOADING and the caller reports the cancellation.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        try
        {
            // Taken before loading, so the time spent reading the file does not count toward the
            // age.
            long timeNow = System.currentTimeMillis();

            loader.load( this, filename );

            if ( ! loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED )
            {
                long ageMillis = timeNow - loader.timestamp;

                // Example: maxAgeMillis 86400000 and a timestamp two hours old gives an age of
                // 7200000, which is FRESH. A future timestamp gives a negative age, which is STALE
                // unless maxAgeMillis is 0 or below.
                if ( maxAgeMillis <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMillis ) )
                {
                    playlist = new Playlist( loader, this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded( playlist );
                }
                else
                {
                    // Stale
                    setStatus( PlaylistStatus.STALE );
                }
            }
            else if ( loader.state == Playlist.PlaylistFile.State.FAILED )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch ( FileNotFoundException e )
        {
            // Caught before IOException because it is a subclass; a missing file is reported as
            // NOT_FOUND rather than as a load error.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    private void putStatusPref( String key, PlaylistStatus value )
    {
        SharedPreferences prefs = getSharedPreferences( "com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( key, value.name() );
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows each setStatus call, and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Called on the worker thread, one intent at a time in arrival order, so load, expand and save
     * jobs never overlap.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals( action )) 
            {
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

                Playlist playlist = null;

                Intent broadcast;
                // Both null and "" count as no filename, giving ERROR_LOADING without touching the
                // loader.
                boolean haveFilename = ( filename != null && ! "".equals( filename ) );

                if ( ! haveFilename )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                playlist = loadPlaylist( filename, maxAgeMillis );

                // Checked before the playlist result, so a playlist loaded before a cancel arrived
                // is discarded and reported as CANCELLED_LOADING.
                if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if ( playlist != null )
                {
                    broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                    currentPlaylist = playlist;

                    broadcast.putExtra( EXTRA_FILENAME, filename );
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                    broadcastManager.sendBroadcast( broadcast );
                }
                else
                {
                    broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra( EXTRA_STATUS, status.name() );

                    broadcast.putExtra( EXTRA_FILENAME, filename );

                    broadcastManager.sendBroadcast( broadcast );
                }
            }

            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;
                // Snapshot of the shared playlist; the expansion is built on this reference even
                // if currentPlaylist changes meanwhile.
                Playlist oldPlaylist = currentPlaylist;

                String playlistId = null;
                boolean saveAfterExpanding = false;
                String[] tracks = null;
                String[] trackTypes = null;
                String[] descriptions = null;
                String[] titles = null;
                String saveFilename = null;

                Intent broadcast;

                if ( oldPlaylist != null )
                {
                    playlistId = oldPlaylist.id;

                    Resources res = getResources();

                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    saveFilename = intent.getStringExtra( EXTRA_FILENAME );

                    if ( ! "".equals( saveFilename ) )
                    {
                        saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    }

                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                    }
                    else if ( res != null )
                    {
                        // Any res-based playlist data begin by being added to the CURRENT playlist
                        expander = new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.name );

                        // Each array comes from the resource id in the intent, paired by index
                        // with the others for addTracks.
                        tracks = res.getStringArray( filesResId );
                        titles = res.getStringArray( titlesResId );
                        descriptions = res.getStringArray( descriptionsResId );
                        trackTypes = res.getStringArray( trackTypesResId );

                        // Seeding the builder with the old playlist's arrays makes addTracks
                        // append the new tracks, keeping the old id and name.
                        expander.tracks = oldPlaylist.tracks;
                        expander.descriptions = oldPlaylist.descriptions;
                        expander.titles = oldPlaylist.titles;
                        expander.trackTypes = oldPlaylist.trackTypes;
                        playlist = expander.addTracks( tracks, titles, descriptions, trackTypes ).build();
                    }

                    // Cancellation is tested before the result, so a playlist built before the
                    // cancel is discarded.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded( playlist );

                        broadcast = new Intent();
                        broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        // Replaced only after onPlaylistExpanded has run with the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                        broadcastManager.sendBroadcast( broadcast );

                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if ( saveAfterExpanding )
                        {
                            savePlaylist( playlist, saveFilename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries neither filename nor
                    // playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            else if (ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );

                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }

            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastSaved( String filename )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Reads status when sending, so every caller calls setStatus first to put the right reason in
     * EXTRA_STATUS.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null )
        {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }

        if ( playlistId != null )
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( broadcast );
    }

    private void setStatus( PlaylistStatus status )
    {
        // The field is set first, so onDestroy on the main thread sees the new status even before
        // the commit to disk finishes.
        this.status = status;

        putStatusPref( "STATUS", status );
    }
}
