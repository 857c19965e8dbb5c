package unnamed;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public class ToneNotifier extends Notifier {
public void beep() {
  // Tone sequence bytes for ToneControl.setSequence; the player is started without being closed
  // here.
  byte[] note = new byte[]{
      -2, 1, -3, 30, -5, 0, 60 + 4,8, -6 ,0, -7, 0
  };


  try {
    // IOException and MediaException are swallowed, so on devices without tone support beep does
    // nothing.
    final Player player = Manager.createPlayer("device://tone");
    player.realize();
    final ToneControl tc = (ToneControl)
        ((Controllable) player).getControl("ToneControl");
    tc.setSequence(note);
    player.start();
  } catch (IOException ioe) {
  } catch (MediaException me) {
  }

}
public void vibrate() {
}

public void flash() {
}

}
