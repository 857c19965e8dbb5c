/*
 * Notifier that only beeps, playing a short tone sequence through the media tone player; vibrate
 * and flash do nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public class ToneNotifier extends Notifier implements PlayerListener {
public void beep() {
  // Tone sequence bytes for ToneControl.setSequence; a started player closes itself at its end
  // (playerUpdate), one that did not start is closed here.
  byte[] note = new byte[]{
      ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0, ToneControl.C4 + 4, 8,
      ToneControl.BLOCK_END, 0, ToneControl.PLAY_BLOCK, 0
  };


  Player player = null;
  try {
    player = Manager.createPlayer("device://tone");
    // Registered before start so that playerUpdate sees this player's END_OF_MEDIA.
    player.addPlayerListener(this);
    // realize comes before getControl, since the controls of an unrealized player cannot be
    // fetched.
    player.realize();
    final ToneControl tc = (ToneControl) player.getControl("ToneControl");
    tc.setSequence(note);
    player.start();
  } catch (IOException ioe) {
  } catch (MediaException me) {
  } finally {
    if ((player != null) && (player.getState() != Player.STARTED)) {
      player.close();
    }
  }

}
public void playerUpdate(Player player, String event, Object eventData) {
  // Other events are ignored; closing on END_OF_MEDIA frees the player once the sequence ends.
  if (event.equals(PlayerListener.END_OF_MEDIA)) {
    player.close();
  }
}
public void vibrate() {
}

public void flash() {
}

}
