/*
 * Plays one MIDI track at a time from a fixed list, with every track loaded into its own Player in
 * advance. playTrack records a looping track in Util.resumeMusic, and ensurePlaying uses that
 * value to restart the track once it has stopped. All player state is static, so every instance
 * shares it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static Player currentPlayer;
    private static Player[] players;
    public static String[] trackNames;

    private static boolean[] loopTracks;

    private static int[] trackIndexMap;

    static {
        trackNames = new String[]{"beach.mid", "cave.mid", "forest.mid", "heart.mid", "mountain.mid", "title.mid", "tribal.mid"};

        loopTracks = new boolean[]{true, true, true, true, true, true, true};

        trackIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    }
    public final void loadPlayers() {
        try {
            players = new Player[trackNames.length];

            for (int i = 0; i < players.length; i++) {
                // Each player is realized and prefetched so that starting it is quick. A failure
                // ends the loop and leaves the remaining slots null.
                players[i] = Manager.createPlayer(
                        new ByteArrayInputStream(Board.loadResource(trackNames[i])), "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }

            return;
        } catch (Exception exception) {
        }
    }


    public final void playTrack(int track) {
        int slot = trackIndexMap[track];

        if (track >= trackNames.length)
            return;

        // remembered so ensurePlaying can restart a looping track
        Util.resumeMusic = loopTracks[slot] ? slot : -1;

        // When music is off or the app is suspended, playback is skipped but the track is still
        // recorded, so ensurePlaying can start it later.
        if (Util.soundOn && !Util.updatesSuspended) {
            try {
                stopTrack();

                currentPlayer = players[slot];
                // A loop count of -1 repeats the track indefinitely; 1 plays it once.
                currentPlayer.setLoopCount(loopTracks[slot] ? -1 : 1);
                currentPlayer.start();
            } catch (Exception exception) {
            }
        }
    }


    public final void stopTrack() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }

            return;
        } catch (Exception exception) {
        }
    }

    public final boolean ensurePlaying() {
        int track = Util.resumeMusic;

        // Restarts only when music is on, a looping track was recorded and nothing is playing. It
        // then returns whether the restart took effect.
        if (Util.soundOn && track != -1 && !isPlayerStarted()) {
            playTrack(track);
            return isPlayerStarted();
        }

        return true;
    }

    private boolean isPlayerStarted() {
        return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
    }
}
