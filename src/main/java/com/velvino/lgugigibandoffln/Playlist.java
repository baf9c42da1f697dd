/*
 * Holds a playlist as parallel arrays, one entry per track, along with the two helpers that
 * produce one. PlaylistFile reads and writes a playlist in an app-private file, and
 * PlaylistBuilder grows the arrays batch by batch. Each helper keeps a volatile state that another
 * thread can set to CANCELLED to stop it. Playlist's constructors store the arrays they are given,
 * so a Playlist shares its arrays with the PlaylistFile or builder it came from.
 */
package com.velvino.lgugigibandoffln;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/*
 * A playlist: its tracks with their titles, descriptions and types, one entry per track in each array.
 */
public class Playlist
{
    public String id;
    public String name;
    public String[] tracks;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private Playlist( String id, String name, String[] tracks, String[] titles, String[] descriptions, String[] trackTypes )
    {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    public Playlist( PlaylistFile file, Context context )
    {
        this( file.id, file.name, file.tracks, file.titles, file.descriptions, file.trackTypes );
    }

    /*
     * A playlist as it is stored in an app file: the time it was saved, then the playlist.
     */
    public static class PlaylistFile
    {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED state set by another thread is seen by the loop in load.
         */
        public volatile State state = State.PENDING;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;

        private String id = "";
        private String name = "";
        private String[] tracks = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistFile()
        {
        }

        public PlaylistFile( Playlist playlist )
        {
            id = playlist.id;
            name = playlist.name;
            tracks = playlist.tracks;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        // Stops, leaving the state CANCELLED, when the state turns CANCELLED before or while loading.
        public void load( Context context, String filename ) throws IOException
        {
            if ( ! isCancelled() )
            {
                state = State.RUNNING;
            }

            // Format, matching save: a long timestamp, a UTF id and name, then for tracks, titles,
            // descriptions and trackTypes in turn an int count followed by that many UTF strings;
            // two tracks give four counts of 2 and eight strings.
            try ( DataInputStream in = new DataInputStream( new BufferedInputStream( context.openFileInput( filename ) ) ) )
            {
                // timestamp, id and name are assigned as they are read, so a cancelled load leaves
                // them from the file but the four arrays as they were.
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                String[][] arrays = new String[4][];

                for ( int i = 0; i < arrays.length; i++ )
                {
                    arrays[i] = new String[in.readInt()];

                    for ( int j = 0; j < arrays[i].length; j++ )
                    {
                        // Checked before each string; when every count is 0 no check runs, and the
                        // state ends FINISHED even after a cancel.
                        if ( isCancelled() )
                        {
                            return;
                        }

                        arrays[i][j] = in.readUTF();
                    }
                }

                // The arrays are swapped in only after all four are read, so the fields never hold
                // a half-read list.
                tracks = arrays[0];
                titles = arrays[1];
                descriptions = arrays[2];
                trackTypes = arrays[3];
                state = State.FINISHED;
            }
            catch ( IOException e )
            {
                // Also reached when the file is missing, since openFileInput throws
                // FileNotFoundException, which is an IOException.
                state = State.FAILED;
                throw e;
            }
        }

        public void save( Context context, String filename ) throws IOException
        {
            // Sets RUNNING whatever the state was; save has no cancellation check.
            state = State.RUNNING;

            try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( context.openFileOutput( filename, Context.MODE_PRIVATE ) ) ) )
            {
                // Taken just before writing and kept in the field, so it matches what load will
                // read back.
                timestamp = System.currentTimeMillis();
                out.writeLong( timestamp );
                out.writeUTF( id );
                out.writeUTF( name );

                for ( String[] array : new String[][] { tracks, titles, descriptions, trackTypes } )
                {
                    out.writeInt( array.length );

                    for ( String value : array )
                    {
                        out.writeUTF( value );
                    }
                }

                state = State.FINISHED;
            }
            catch ( IOException e )
            {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /*
     * Builds a playlist by appending tracks to those it holds.
     */
    public static class PlaylistBuilder
    {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String[] tracks = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        private final String id;
        private final String name;

        public PlaylistBuilder( String id, String name )
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Copies both into a new array: a first array of length 2 and a second of length 3 give 5,
         * with the second at indexes 2 to 4. Neither input is changed, so a Playlist already built
         * keeps its arrays.
         */
        private static String[] append( String[] first, String[] second )
        {
            String[] result = Arrays.copyOf( first, first.length + second.length );
            System.arraycopy( second, 0, result, first.length, second.length );
            return result;
        }

        // Does nothing once cancelled.
        public PlaylistBuilder addTracks( String[] tracks, String[] titles, String[] descriptions, String[] trackTypes )
        {
            // Each call must pass four arrays of equal length, or the arrays stop lining up one
            // entry per track.
            if ( ! isCancelled() )
            {
                state = State.RUNNING;
                this.tracks = append( this.tracks, tracks );
                this.titles = append( this.titles, titles );
                this.descriptions = append( this.descriptions, descriptions );
                this.trackTypes = append( this.trackTypes, trackTypes );
            }

            return this;
        }

        // Null once cancelled.
        public Playlist build()
        {
            if ( isCancelled() )
            {
                return null;
            }

            // build does not end the builder: a later addTracks sets RUNNING again and makes new
            // arrays, leaving this playlist as it is.
            state = State.FINISHED;
            return new Playlist( id, name, tracks, titles, descriptions, trackTypes );
        }

        public void cancel()
        {
            // Only the state changes; the tracks added so far stay, but addTracks and build ignore
            // the builder from here on.
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
