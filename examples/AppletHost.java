/*
 * Stand-in for the browser's applet host: no browser or applet viewer here can run an applet, so
 * this does the host's part for <applet code="PNJunction"> and no more. It hands the applet a stub
 * whose LanguageSettings parameter is the first argument (none when no argument is given), calls
 * init() and start() as a browser does, and shows the applet in a window.
 *
 * After the build: java -cp target/classes examples/AppletHost.java German
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {

  public static void main(String[] args) {
    String languageSettings = args.length > 0 ? args[0] : null;
    PNJunction applet = new PNJunction();
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        return null;
      }

      public URL getCodeBase() {
        return null;
      }

      public String getParameter(String name) {
        return "LanguageSettings".equals(name) ? languageSettings : null;
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(int width, int height) {
      }
    });
    applet.init();
    applet.start();
    JFrame f = new JFrame("PNJunction applet");
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.getContentPane().add("Center", applet);
    f.pack();
    f.setVisible(true);
  }
}
