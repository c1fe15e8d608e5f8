/*
 * Tests for the whole program, each started the way a user or browser would: through main, which
 * must show a frame whose content pane holds the applet first, or through init and start with a
 * proxy stub. Swing work runs on the event thread through onEdt and invokeAndWait, and changes
 * that only show on a later timer tick are polled with waitFor. The checks read the painter's
 * arrays directly, and each test leaves every frame disposed so the next launch finds only its own
 * window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

/** The jobs of the program, started through main or an applet stub as a user or browser would. */
public class PNJunctionTest {

  /**
   * Set by launch to the showing frame, so it is the window that the last launch opened.
   */
  JFrame frame;

  /**
   * Disposing every frame after each test keeps an earlier window from being taken for the next
   * test's frame.
   */
  @After
  public void closeWindows() {
    for (Frame f : Frame.getFrames()) {
      f.dispose();
    }
  }

  PNJunction launch(String... args) {
    PNJunction.main(args);
    for (Frame f : Frame.getFrames()) {
      if (f.isShowing()) {
        frame = (JFrame) f;
      }
    }
    // The applet is expected to be the first component of the content pane.
    return (PNJunction) frame.getContentPane().getComponent(0);
  }

  static <T> T onEdt(Callable<T> job) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    // invokeAndWait blocks until the job is done and rethrows anything the job threw, wrapped in
    // InvocationTargetException, so assertions inside a job still fail the test.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(job.call());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return result.get();
  }

  static void onEdt(Runnable job) throws Exception {
    SwingUtilities.invokeAndWait(job);
  }

  /**
   * Polls the condition on the event thread every 20 ms and fails once 10 seconds have passed
   * without it becoming true.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static int[] chargePlaces(ScenePainter s) {
    // Only the first chargeNumber slots are live, so the copy is a snapshot that can be compared
    // after later steps.
    return Arrays.copyOf(s.chargePlaces, s.chargeNumber);
  }

  /**
   * Checks the layout with no free pairs: the i-th charge sits on the i-th impurity, atoms below
   * 6100 are type 1 and hold an electron (1), the rest are type 2 and hold a hole (2).
   */
  static void assertChargesOnDopants(ScenePainter s) {
    assertEquals(s.impurityNumber, s.chargeNumber);
    for (int i = 0; i < s.impurityNumber; i++) {
      int atom = s.impurityPlaces[i];
      assertEquals(atom, s.chargePlaces[i]);
      assertEquals(atom < 6100 ? 1 : 2, s.AtomType[atom]);
      assertEquals(s.AtomType[atom], s.AtomElectron[atom]);
    }
  }

  static void assertZonesNeutral(ScenePainter s) {
    for (int i = 0; i < 8; i++) {
      // Each of the 8 zones must balance, with the impurity sum and the charge sum cancelling.
      assertEquals(0, s.impuritySumZones[i] + s.chargeSumZones[i]);
    }
  }

  @Test
  public void startsInEnglishWithNoArgumentOrAnyButGerman() {
    // No argument and "French" must both give English, because only "German" switches the
    // language.
    for (String[] args : new String[][] {{}, {"French"}}) {
      PNJunction p = launch(args);
      assertEquals("P/N junction", frame.getTitle());
      assertEquals("Restart", p.restartButton.getText());
      assertEquals("Show statistic", p.showStatsCheckBox.getText());
      ScenePainter s = p.painter;
      assertTrue(s.impurityNumber > 80 && s.impurityNumber < 120);
      int dopants = 0;
      for (int i = 0; i < 12200; i++) {
        dopants += s.AtomType[i] == 0 ? 0 : 1;
      }
      // This count equals impurityNumber only if no two impurities share an atom.
      assertEquals(s.impurityNumber, dopants);
      assertChargesOnDopants(s);
      assertZonesNeutral(s);
      // Disposed inside the loop so that the second launch finds only its own frame.
      frame.dispose();
    }
  }

  @Test
  public void startsInGermanAndShowsStoppWhileRunning() throws Exception {
    PNJunction p = launch("German");
    assertEquals("P/N Kontakt", frame.getTitle());
    assertEquals("Neustart", p.restartButton.getText());
    assertEquals("Neu verteilen", p.arrangeNewButton.getText());
    // The label changes within the same event-thread job as the click.
    assertEquals("Stopp", onEdt(() -> {
      p.startButton.doClick();
      return p.startButton.getText();
    }));
    onEdt(() -> p.startButton.doClick());
    waitFor(() -> p.startButton.getText().equals("Start"));
  }

  /**
   * Pressing and releasing Enter on the focused-style button starts the run like a click, but the
   * label only returns to Start once the timer has stopped on a later tick.
   */
  @Test
  public void enterStartsAndTheButtonStopsOnTheNextTick() throws Exception {
    PNJunction p = launch();
    ScenePainter s = p.painter;
    int[] before = chargePlaces(s);
    onEdt(() -> {
      for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
        p.startButton.dispatchEvent(new KeyEvent(p.startButton, id, System.currentTimeMillis(), 0,
            KeyEvent.VK_ENTER, '\n'));
      }
    });
    assertTrue(s.isRunning);
    assertTrue(p.timer.isRunning());
    assertEquals("Stop", p.startButton.getText());
    waitFor(() -> !Arrays.equals(before, chargePlaces(s)));
    // The click clears isRunning at once while the label keeps reading Stop.
    onEdt(() -> {
      p.startButton.doClick();
      assertFalse(s.isRunning);
      assertEquals("Stop", p.startButton.getText());
    });
    waitFor(() -> !p.timer.isRunning());
    assertEquals("Start", p.startButton.getText());
  }

  @Test
  public void arrangeNewBuildsANewLayout() throws Exception {
    PNJunction p = launch();
    ScenePainter s = p.painter;
    int[] before = Arrays.copyOf(s.impurityPlaces, s.impurityNumber);
    onEdt(() -> p.arrangeNewButton.doClick());
    assertFalse(Arrays.equals(before, Arrays.copyOf(s.impurityPlaces, s.impurityNumber)));
    int[] zones = new int[8];
    for (int i = 0; i < s.impurityNumber; i++) {
      int atom = s.impurityPlaces[i];
      // Worked zones: atom 1600 gives 1500/1500 = 1, atom 6099 gives 3 and counts +1, atom 6100
      // gives 4 and counts -1, and atom 12199 gives 8, capped to 7.
      int zone = atom < 1600 ? 0 : Math.min(7, (atom - 100) / 1500);
      zones[zone] += atom < 6100 ? 1 : -1;
    }
    assertTrue(Arrays.equals(zones, s.impuritySumZones));
    assertChargesOnDopants(s);
    assertZonesNeutral(s);
  }

  @Test
  public void restartPutsEveryChargeBackOnItsDopant() throws Exception {
    PNJunction p = launch();
    ScenePainter s = p.painter;
    int[] types = s.AtomType.clone();
    int[] before = chargePlaces(s);
    onEdt(() -> {
      p.creationChanceSpinner.setValue(50);
      p.startButton.doClick();
    });
    // A charge count above impurityNumber shows that new pairs were created before the stop.
    waitFor(() -> !Arrays.equals(before, chargePlaces(s)) && s.chargeNumber > s.impurityNumber);
    onEdt(() -> p.startButton.doClick());
    waitFor(() -> !p.timer.isRunning());
    onEdt(() -> p.restartButton.doClick());
    // Restart keeps the same dopant layout and only puts the charges back.
    assertTrue(Arrays.equals(types, s.AtomType));
    assertChargesOnDopants(s);
    int charges = 0;
    for (int i = 0; i < 12200; i++) {
      charges += s.AtomElectron[i] == 0 ? 0 : 1;
    }
    assertEquals(s.impurityNumber, charges);
    assertEquals(s.chargeNumber, s.electronNumber + s.holeNumber);
  }

  @Test
  public void arrowButtonsShiftTheViewBy25() throws Exception {
    PNJunction p = launch();
    ScenePainter s = p.painter;
    int x = s.upperLeftCornerX;
    int y = s.upperLeftCornerY;
    onEdt(() -> {
      p.moveUpButton.doClick();
      p.moveLeftButton.doClick();
      p.moveLeftButton.doClick();
    });
    // Each click moves the corner by 25: up lowers Y, left lowers X. One up and two lefts give x -
    // 50 and y - 25.
    assertEquals(x - 50, s.upperLeftCornerX);
    assertEquals(y - 25, s.upperLeftCornerY);
    onEdt(() -> {
      p.moveDownButton.doClick();
      p.moveDownButton.doClick();
      p.moveRightButton.doClick();
    });
    // Two downs and one right from there give x - 25 and y + 25.
    assertEquals(x - 25, s.upperLeftCornerX);
    assertEquals(y + 25, s.upperLeftCornerY);
  }

  @Test
  public void spinnersAreReadIntoThePainter() throws Exception {
    PNJunction p = launch();
    ScenePainter s = p.painter;
    onEdt(() -> {
      p.crystalSizeSpinner.setValue(10);
      p.temperatureSpinner.setValue(70);
      p.recombinationTimeSpinner.setValue(3);
      p.creationChanceSpinner.setValue(40);
      p.electronMobilitySpinner.setValue(20);
      p.holeMobilitySpinner.setValue(1);
      p.exFieldStrengthSpinner.setValue(47);
    });
    // A crystal size of 10 is read as 22.0.
    assertEquals(22.0, s.crystalSize, 1e-9);
    assertEquals(70.0, s.crystalTemperature, 0);
    assertEquals(3, s.recombinationTime);
    assertEquals(40, s.creationChance);
    assertEquals(1, s.electronMobility);
    assertEquals(20, s.holeMobility);
    // A field strength of 47 becomes 40, and the spinner itself shows 40 afterwards.
    assertEquals(40, s.exFieldStrength);
    assertEquals(40, p.exFieldStrengthSpinner.getValue());
  }

  static boolean hasStatisticGreen(ScenePainter s) {
    // Paints one frame into an offscreen image of the scene's size and looks for the exact green
    // that the test takes as the sign of the zone statistic. The mask drops the alpha byte.
    BufferedImage image = new BufferedImage(s.sceneWidth, s.sceneHeight, BufferedImage.TYPE_INT_RGB);
    s.paint(image.createGraphics());
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        if ((image.getRGB(x, y) & 0xFFFFFF) == 0x009600) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void showStatisticDrawsOrLeavesOutTheZoneCharges() throws Exception {
    PNJunction p = launch();
    // The statistic is drawn by default, and each click on the check box toggles it.
    assertTrue(onEdt(() -> hasStatisticGreen(p.painter)));
    assertFalse(onEdt(() -> {
      p.showStatsCheckBox.doClick();
      return hasStatisticGreen(p.painter);
    }));
    assertTrue(onEdt(() -> {
      p.showStatsCheckBox.doClick();
      return hasStatisticGreen(p.painter);
    }));
  }

  /**
   * Every stub method answers null except getParameter("LanguageSettings"). The name is checked
   * first, so args is never read for methods that take no arguments. A method with a primitive
   * result, such as isActive, cannot be answered by this proxy, because null cannot be unboxed.
   */
  static AppletStub stub(String languageSettings) {
    return (AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
        new Class<?>[] {AppletStub.class}, (proxy, method, args) ->
            method.getName().equals("getParameter") && "LanguageSettings".equals(args[0])
                ? languageSettings : null);
  }

  @Test
  public void appletParameterPicksTheLanguageAndKeepsItsSceneWhenStartedAgain() throws Exception {
    PNJunction p = null;
    for (String value : new String[] {"German", "French"}) {
      p = new PNJunction();
      p.setStub(stub(value));
      p.init();
      p.start();
      // Only "German" gives German labels. "French" falls back to English.
      assertEquals(value.equals("German") ? "Neustart" : "Restart", p.restartButton.getText());
    }
    // A browser calls start again when the page is visited again.
    PNJunction applet = p;
    // The timer is taken before start() is called again, so the last wait checks that the original
    // timer is the one that stops.
    Timer timer = applet.timer;
    onEdt(() -> applet.startButton.doClick());
    onEdt(() -> applet.start());
    // A second start must not add a second scene to the content pane.
    assertEquals(1, applet.getContentPane().getComponentCount());
    onEdt(() -> applet.startButton.doClick());
    waitFor(() -> !timer.isRunning());
  }
}
