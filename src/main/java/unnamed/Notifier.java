/*
 * Base notifier whose beep, vibrate and flash do nothing until a subclass overrides them.
 */
package unnamed;

public class Notifier {
  public void beep(){};
  public void vibrate(){};
  public void flash(){};
}
