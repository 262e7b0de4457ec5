/*
 * Plays one MIDI resource at a time through the MIDP media API and keeps the current player in
 * s_music. init must run first, because createPlayer loads resources through the stored MIDlet and
 * registers the shared listener instance. playTrack stops the current player before it creates the
 * next one. The listener later closes any player that stops or finishes, and clears s_music only
 * if it still refers to that player.
 */
import java.io.InputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener
{
    private static boolean s_sfxEnabled = true;
    static Player s_music = null;
    private static SoundPlayer s_instance = null;
    
    private static MIDlet s_midlet;
    
    public static void init(MIDlet midlet)
    {
        s_midlet = midlet;  // Store the MIDlet for later use
        s_instance = new SoundPlayer();
    }
    
    public static Player createPlayer(String name) throws Exception
    {
        // The resource is looked up relative to the MIDlet's class and handed to the player as
        // MIDI.
        InputStream in = s_midlet.getClass().getResourceAsStream(name);
        Player p = Manager.createPlayer(in, "audio/midi");
        p.addPlayerListener(s_instance);
        return p;
    }
    
    /**
     * Stops and closes the current player and then forgets it. Errors are ignored, so the
     * reference is cleared even when stop or close throws.
     */
    public static synchronized void stopMusic()
    {
        if (s_music != null)
        {
            try
            {
                s_music.stop();
                s_music.close();
            } catch (Exception e) {}
            s_music = null;
        }
    }
    
    /**
     * Disabling stops the current player, and its STOPPED event then lets the listener close it.
     * Enabling plays nothing by itself, and playTrack returns without playing while the flag is
     * off.
     */
    public static void setSoundEnabled(boolean sfxEnabled)
    {
        s_sfxEnabled = sfxEnabled;
        if (!sfxEnabled && s_music != null)
        {
            try {
                s_music.stop();
            } catch (Exception e) { /* ignore */ }
        }
    }
    
    public static void playTitle() { playEffect(2); }
    /**
     * Effects and the title play once (loop count 1) and replace whatever is playing.
     */
    public static void playEffect(int index) { playTrack(index, 1); }
    
    public static synchronized void playTrack(int index, int loopCount)
    {
        if (!s_sfxEnabled)
        {
            return;
        }
        
        // Any exception is swallowed, so a failed load or start leaves nothing new playing.
        try
        {
            // Check if we already have a player playing
            if (s_music != null)
            {
                // Stop the current player
                s_music.stop();
                
            }
            
            switch (index)
            {
                case 0:
                    s_music = createPlayer("/own_goal.mid");
                    break;
                case 1:
                    s_music = createPlayer("/opp_goal.mid");
                    break;
                case 2:
                    s_music = createPlayer("/title.mid");
                    break;
                case 8:
                    s_music = createPlayer("/background.mid");
                    break;
                case 9:
                    s_music = createPlayer("/menu_song.mid");
                    break;
                case 10:
                    s_music = createPlayer("/championship.mid");
                    break;
                default:
                    break;
            }
            
            s_music.setLoopCount(loopCount);
            s_music.start();
            
            // Set the volume to a lower level
            // Try to set volume using VolumeControl
            VolumeControl vc = (VolumeControl)((Controllable)s_music).getControl("VolumeControl");
            if (vc != null)
            {
                // Volume level ranges from 0-100
                vc.setLevel(60);
            }
        } catch (Exception e) { /* ignore */ }
    }
    
    public static void release() { stopMusic(); }
    
    // PlayerListener implementation
    public void playerUpdate(Player player, String event, Object eventData)
    {
        onPlayerEvent(player, event, eventData);
    }
    
    private void onPlayerEvent(Player player, String event, Object eventData)
    {
        // END_OF_MEDIA counts only when the player has not restarted for another loop, and STOPPED
        // always counts. The identity check keeps a newer track in s_music when an old player's
        // event arrives late.
        if ((event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED) || 
            event == PlayerListener.STOPPED)
        {
            synchronized (SoundPlayer.class)
            {
                if (player == s_music)
                {
                    s_music = null;
                }
            }
            player.close();
        }
    }
}
