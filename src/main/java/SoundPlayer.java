/*
 * Plays notification sounds for chat events together with vibration and backlight flashes. Seven
 * players are built once, when the object is created, from file paths in Main.soundProfile, so a
 * later change to those paths takes effect only in a new SoundPlayer. Each play method takes that
 * event's three levels from the sound, vibrate and light profiles and hands them to
 * playWithEffects, which gates each effect on its global switch and a positive level. After
 * releaseAll closes and drops the players, play calls can still vibrate or flash but play no
 * sound.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player onlineSound = loadPlayer(Main.soundProfile.onlineFile);
    private Player offlineSound = loadPlayer(Main.soundProfile.offlineFile);
    private Player buzzSound = loadPlayer(Main.soundProfile.buzzFile);
    private Player messageSound = loadPlayer(Main.soundProfile.messageFile);
    private Player conferenceSound = loadPlayer(Main.soundProfile.conferenceFile);
    private Player notifySound = loadPlayer(Main.soundProfile.notifyFile);
    private Player disconnectSound = loadPlayer(Main.soundProfile.disconnectFile);

    public final void releaseAll() {
        Player[] players = {onlineSound, offlineSound, buzzSound, messageSound, conferenceSound, notifySound, disconnectSound};
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        onlineSound = null;
        offlineSound = null;
        buzzSound = null;
        messageSound = null;
        conferenceSound = null;
        notifySound = null;
        disconnectSound = null;
    }

    public final void playOnline() {
        playWithEffects(onlineSound, Main.soundProfile.onlineLevel, Main.vibrateProfile.onlineLevel, Main.lightProfile.onlineLevel);
    }

    public final void playOffline() {
        playWithEffects(offlineSound, Main.soundProfile.offlineLevel, Main.vibrateProfile.offlineLevel, Main.lightProfile.offlineLevel);
    }

    public final void playBuzz() {
        playWithEffects(buzzSound, Main.soundProfile.buzzLevel, Main.vibrateProfile.buzzLevel, Main.lightProfile.buzzLevel);
    }

    public final void playMessage() {
        playWithEffects(messageSound, Main.soundProfile.messageLevel, Main.vibrateProfile.messageLevel, Main.lightProfile.messageLevel);
    }

    public final void playConference() {
        playWithEffects(conferenceSound, Main.soundProfile.conferenceLevel, Main.vibrateProfile.conferenceLevel, Main.lightProfile.conferenceLevel);
    }

    public final void playNotify() {
        playWithEffects(notifySound, Main.soundProfile.notifyLevel, Main.vibrateProfile.notifyLevel, Main.lightProfile.notifyLevel);
    }

    public final void playDisconnect() {
        playWithEffects(disconnectSound, Main.soundProfile.disconnectLevel, Main.vibrateProfile.disconnectLevel, Main.lightProfile.disconnectLevel);
    }

    /**
     * Sound, vibration and light are handled independently, so a missing player or a failed start
     * skips only the sound and the other effects still run.
     */
    private void playWithEffects(Player player, int soundVolume, int vibration, int backlight) {
        if (player != null && Main.soundEnabled && soundVolume > 0) {
            try {
                VolumeControl volume;
                Control control;
                // If the player offers no volume control, the sound still starts at its current
                // level; a failed setLevel is logged and playback goes on.
                if ((control = ((Controllable) player).getControl("VolumeControl")) != null) {
                    try {
                        if ((volume = (VolumeControl) control) != null) {
                            volume.setLevel(soundVolume);
                        }
                    } catch (Exception e2) {
                        Utils.print(new StringBuffer("Error ").append(toString()).append(", PlaySound:Volume not found").toString());
                    }
                }
                player.start();
            } catch (Exception e) {
                Utils.print(new StringBuffer("Error ").append(toString()).append(", PlaySound:").append(player).toString());
            }
        }
        if (Main.vibrateEnabled && vibration > 0) {
            Main.display.vibrate(vibration);
        }
        // No flash is requested while Main.backlightOn is set, even when the light profile has a
        // level for the event.
        if (Main.lightEnabled && backlight > 0 && !Main.backlightOn) {
            Main.display.flashBacklight(backlight);
        }
    }

    /**
     * The MIME type comes from the file extension (.mid, .wav or .jts); any other extension passes
     * a null type to createPlayer.
     */
    private Player loadPlayer(String resourcePath) {
        String ext = Utils.getExtension(resourcePath).toLowerCase();
        String type = null;
        if (ext.equals(".mid")) type = "audio/midi";
        else if (ext.equals(".wav")) type = "audio/x-wav";
        else if (ext.equals(".jts")) type = "audio/x-tone-seq";
        Player p = null;
        try {
            (p = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), type)).realize();
        } catch (Exception e2) {
            Utils.print(new StringBuffer("Error ").append(toString()).append(", LoadPlayer:").append(resourcePath).toString());
        }
        return p;
    }
}
