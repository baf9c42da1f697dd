// Stand-in for the app's playback service, which is not part of this project. The PlaylistManager
// only calls the two static hooks below; this stand-in keeps the playlist it is told of and plays
// nothing.
package com.velvino.lgugigibandoffln;

public class AudioService
{
    static Playlist playlist;

    public static void onPlaylistLoaded( Playlist loaded )
    {
        playlist = loaded;
    }

    public static void onPlaylistExpanded( Playlist expanded )
    {
        playlist = expanded;
    }
}
