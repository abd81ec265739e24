/*
 * Checks Playlist under Robolectric: building it from a screen's four resource arrays, saving it
 * to and loading it from a JSON file in the app's files directory, and the failed and cancelled
 * states of the loader and the expander. It also checks how next and previous move the current
 * index under each repeat and shuffle mode. Most tests start from fromArrays, so they assume three
 * tracks, the first an asset and the third live.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh three-track playlist on each call, so a test can change one copy and compare
     * it with an untouched one; the arrays go in as files, titles, descriptions, types.
     */
    private Playlist fromArrays() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "A title");
        return expander.addTracks(context, R.array.Audio142431_track_files, R.array.Audio142431_track_titles,
                R.array.Audio142431_track_descriptions, R.array.Audio142431_track_types).build();
    }

    @Test
    public void expandsFromTheArraysOfAScreen() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio142431_track_types, R.array.Audio142431_track_files));
        // A platform array in the first position, where the types array belongs, makes the pair
        // not expandable.
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, R.array.Audio142431_track_files));
        Playlist playlist = fromArrays();
        assertEquals(3, playlist.size());
        assertEquals("evening.wav", playlist.getUri(0));
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Night Talk", playlist.getItem(1).title);
        assertTrue(playlist.getItem(2).stream.isLive());
        assertEquals("audio", playlist.folder);
        assertEquals(0, playlist.getCurrentIndex());
        // Two separate builds compare equal by content through matches, yet isIdenticalTo still
        // tells them apart.
        assertTrue(playlist.matches(fromArrays()));
        assertFalse(playlist.isIdenticalTo(fromArrays()));
    }

    @Test
    public void aFileRoundTripKeepsEveryField() throws IOException {
        Playlist playlist = fromArrays();
        // Every field below is moved off its built value before saving, so each assertion after
        // the load can only pass if that field was written and read back.
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2024";
        playlist.className = "com.velrano.bdounIka3.Audio142431";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // The time is taken before save and checked against the time after load, so the stored
        // timestamp must fall inside that window.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist back = loader.toPlaylist(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(back.matches(playlist) && back.hasSameOrder(playlist));
        assertEquals("A title", back.title);
        assertEquals("audio", back.folder);
        assertEquals(playlist.className, back.className);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playbackState);
        assertEquals(2, back.getCurrentIndex());
        AudioItem item = back.getItem(1);
        assertArrayEquals(new String[] {"Night Talk", "talk.wav", "A short spoken piece", "Artist", "Album", "2024"},
                new String[] {item.title, item.uri, item.description, item.artist, item.album, item.year});
    }

    @Test
    public void unreadableMissingAndCancelledLoads() throws IOException {
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
        // A truncated JSON object makes load throw an IOException and leaves the loader in its
        // failed state.
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (java.io.FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        new Playlist.PlaylistLoader(fromArrays()).save(context, "good.json");
        loader = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before load, load returns without an exception and
        // toPlaylist then gives null.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        assertTrue(expander.isPending());
        expander.cancel();
        // After cancel, build gives null even though the four arrays passed here differ in length.
        assertNull(expander.addTracks(new String[] {"a.wav"}, new String[0], new String[0], new String[0]).build());
    }

    @Test
    public void movesThroughTheTracksByRepeatAndShuffleMode() {
        Playlist playlist = fromArrays();
        // From the last of three tracks, with the repeat mode as built, an automatic advance is
        // refused, a manual one wraps to 0, and previous wraps back from 0 to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps an automatic advance on the current track, here 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled, the play order starts at the current track and visits each track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // Track 1 is marked seen first because the shuffled order starts there; the two automatic
        // advances must reach tracks 0 and 2 in either order, and a third is refused with repeat
        // OFF.
        boolean[] seen = new boolean[3];
        seen[1] = true;
        for (int i = 0; i < 2; i++) {
            assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
            assertFalse(seen[playlist.getCurrentIndex()]);
            seen[playlist.getCurrentIndex()] = true;
        }
        assertFalse(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
    }
}
