import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player chatSound = loadPlayer(Main.soundProfile.chatFile);
    private Player buzzSound = loadPlayer(Main.soundProfile.buzzFile);
    private Player emoticonSound = loadPlayer(Main.soundProfile.emoticonFile);
    private Player sendSound = loadPlayer(Main.soundProfile.sendFile);
    private Player joinSound = loadPlayer(Main.soundProfile.joinFile);
    private Player alertSound = loadPlayer(Main.soundProfile.alertFile);
    private Player notifySound = loadPlayer(Main.soundProfile.notifyFile);

    public final void releaseAll() {
        Player[] players = {chatSound, buzzSound, emoticonSound, sendSound, joinSound, alertSound, notifySound};
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        chatSound = null;
        buzzSound = null;
        emoticonSound = null;
        sendSound = null;
        joinSound = null;
        alertSound = null;
        notifySound = null;
    }

    public final void playChat() {
        playWithEffects(chatSound, Main.soundProfile.chatLevel, Main.vibrateProfile.chatLevel, Main.lightProfile.chatLevel);
    }

    public final void playBuzz() {
        playWithEffects(buzzSound, Main.soundProfile.buzzLevel, Main.vibrateProfile.buzzLevel, Main.lightProfile.buzzLevel);
    }

    public final void playEmoticon() {
        playWithEffects(emoticonSound, Main.soundProfile.emoticonLevel, Main.vibrateProfile.emoticonLevel, Main.lightProfile.emoticonLevel);
    }

    public final void playSend() {
        playWithEffects(sendSound, Main.soundProfile.sendLevel, Main.vibrateProfile.sendLevel, Main.lightProfile.sendLevel);
    }

    public final void playJoin() {
        playWithEffects(joinSound, Main.soundProfile.joinLevel, Main.vibrateProfile.joinLevel, Main.lightProfile.joinLevel);
    }

    public final void playAlert() {
        playWithEffects(alertSound, Main.soundProfile.alertLevel, Main.vibrateProfile.alertLevel, Main.lightProfile.alertLevel);
    }

    public final void playNotify() {
        playWithEffects(notifySound, Main.soundProfile.notifyLevel, Main.vibrateProfile.notifyLevel, Main.lightProfile.notifyLevel);
    }

    private void playWithEffects(Player player, int soundVolume, int vibration, int backlight) {
        if (player != null && Main.soundEnabled && soundVolume > 0) {
            try {
                VolumeControl volume;
                Control control;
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
        if (Main.lightEnabled && backlight > 0 && !Main.backlightOn) {
            Main.display.flashBacklight(backlight);
        }
    }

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
