/*
 * Declares the init, update and paint calls that each scene implements.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
   void init();

   void update();

   void paint(Graphics graphics);
}
