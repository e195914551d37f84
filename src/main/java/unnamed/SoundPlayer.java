/*
 * Plays one of 13 preloaded sound clips at a time through the MIDP media API, and triggers
 * vibration. The constructor copies each chunk of /sounds.bin into a ByteArrayInputStream and
 * keeps the chunk's first byte as a type, which play maps to a MIME type. play stops the previous
 * Player, builds a new one on the rewound stream and starts it, and playerUpdate reacts to end of
 * media. stopPlayer and resetState return the fields to the no-clip state after a stop or a media
 * error.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Util implements PlayerListener {
    private static boolean loaded = false;
    private static int lastSoundId;
    public boolean enabled = false;
    public boolean vibrateEnabled = true;
    private boolean looped;
    /**
     * -32768 means no clip; because it is negative, playerUpdate will not restart playback.
     */
    private int currentIndex = -32768;
    private Player player;
    private ByteArrayInputStream[] streams;
    private byte[] types;

    public static void resetLastSoundId(int id) {
        lastSoundId = id;
    }

    /**
     * If any step throws, the exception is swallowed and streams may be null or only partly
     * filled; play then fails on the missing entry, and its catch calls resetState.
     */
    public SoundPlayer() {
        SoundPlayer self = this;
        try {
            GameMain.openResource("/sounds.bin", true);
            self.streams = new ByteArrayInputStream[13];
            self.types = new byte[13];
            for (int i = 0; i < 13; i++) {
                byte[] chunk = GameMain.getChunk(i);
                self.types[i] = chunk[0];
                self.streams[i] = new ByteArrayInputStream(chunk);
                // The stream keeps its own reference to chunk, so clearing the loader's slot does
                // not empty it.
                GameMain.clearChunk(i);
            }

            GameMain.releaseResources();
        } catch (Exception e) {
        }
    }

    public final void vibrate(int duration) {
        if (vibrateEnabled) {
            GameMain.display.vibrate(duration);
        }
    }

    public final void resume() {
        try {
            // Resume starts a prefetched player, and pause stops a started one or tears down any
            // other.
            if (player != null && player.getState() == Player.PREFETCHED) {
                player.start();
            }
        } catch (MediaException e) {
            // resetState drops the player reference without closing it.
            resetState();
        }
    }

    public final void pause() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            } else {
                stopPlayer();
            }
        } catch (MediaException e) {
            resetState();
        }
    }

    public final void playerUpdate(Player player, String s, Object o) {
        // END_OF_MEDIA is compared by reference to the API constant. A non-looping clip is torn
        // down; a looping one is restarted only while sound is enabled and a clip index is set.
        if (s == PlayerListener.END_OF_MEDIA) {
            if (!looped) {
                try {
                    stopPlayer();
                } catch (MediaException e) {
                    resetState();
                }
            } else {
                int one = 1;
                SoundPlayer self = this;
                try {
                    if (!self.enabled || self.currentIndex < 0) {
                        return;
                    }
                    self.looped = true;
                    self.player.start();
                } catch (Throwable e) {
                    self.resetState();
                }
            }
        }
    }

    public final void play(int index, boolean loop) {
        try {
            // Disabled sound or a negative index plays nothing and leaves any current clip
            // running.
            if (!enabled || index < 0) {
                return;
            }
            stopPlayer();
            looped = loop;
            currentIndex = index;
            // Rewinding to the start lets the same stream be played again.
            streams[index].reset();
            ByteArrayInputStream stream = streams[index];
            byte type = types[index];
            String mime = null;
            // Type bytes other than 35, 77 and 82 leave mime null.
            switch (type) {
                case 35:
                    mime = "audio/amr";
                break;
                case 77:
                    mime = "audio/midi";
                break;
                case 82:
                    mime = "audio/x-wav";
            }

            player = Manager.createPlayer(stream, mime);
            player.addPlayerListener(this);
            if (loop) {
                player.setLoopCount(-1);
            }

            // The control is fetched after realize, since MMAPI exposes controls only from the
            // REALIZED state onward; 60 is on its 0 to 100 volume scale.
            player.realize();
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(60);
            player.prefetch();
            player.start();
        } catch (Throwable e) {
            resetState();
        }
    }

    public final void playSound(int index, boolean loop) {
        play(index, loop);
    }

    /**
     * Each check rereads the state, so a started player steps down through stop, deallocate and
     * close in one call, while a closed player is only dropped.
     */
    private void stopPlayer() throws MediaException {
        looped = false;
        currentIndex = -32768;
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }

            if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                player.close();
            }
        }

        player = null;
    }

    private void resetState() {
        looped = false;
        currentIndex = -32768;
        player = null;
    }

    final void stopSafely() {
        try {
            stopPlayer();
        } catch (MediaException e) {
            resetState();
        }
    }
}
