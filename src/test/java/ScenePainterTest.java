/*
 * Builds a fresh applet for each test and packs it into a frame that is never shown, then sets
 * isRunning directly, so the timer never runs and each step() call paints once into an offscreen
 * image. Helpers empty the lattice of charges and place electrons or holes by writing the
 * painter's arrays. The tests check the row layout, moves to neighbours, mobility waits, pair
 * creation, blocked and timed recombination, and charge injection under the external field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The lattice that start() builds and the rules of one simulation step. The applet sits in a packed
 * frame that is never shown, so only step() paints, one step per call.
 */
public class ScenePainterTest {

  PNJunction sim;
  ScenePainter s;
  JFrame frame;

  @Before
  public void build() {
    sim = new PNJunction();
    sim.init();
    sim.start();
    frame = new JFrame();
    frame.add(sim);
    frame.pack();
    s = sim.painter;
    // Setting the flag directly rather than clicking Start keeps the timer off, so steps happen
    // only through step().
    s.isRunning = true;
  }

  @After
  public void close() {
    frame.dispose();
  }

  void step() {
    s.paint(new BufferedImage(s.sceneWidth, s.sceneHeight, BufferedImage.TYPE_INT_RGB)
        .createGraphics());
  }

  /**
   * Empties every charge site and resets the three counts, so that put can build an exact scene.
   */
  void clearCharges() {
    for (int j = 0; j < s.chargeNumber; j++) {
      s.AtomElectron[s.chargePlaces[j]] = 0;
    }
    s.chargeNumber = 0;
    s.electronNumber = 0;
    s.holeNumber = 0;
  }

  /**
   * Appends a charge at index chargeNumber, with kind 1 for an electron and any other value for a
   * hole. Its AtomMoveNow is set to 0 so it may act on the next step, and block is written to
   * blockRecombination. The atom is expected to be free.
   */
  void put(int atom, int kind, int block) {
    int n = s.chargeNumber++;
    s.chargePlaces[n] = atom;
    s.chargePlacesNew[n] = new int[] {atom, kind, block};
    s.AtomElectron[atom] = kind;
    s.AtomMoveNow[atom] = 0;
    s.blockRecombination[atom] = block;
    if (kind == 1) {
      s.electronNumber++;
    } else {
      s.holeNumber++;
    }
  }

  double distance(int a, int b) {
    return Math.hypot(s.AtomCoords[a][0] - s.AtomCoords[b][0],
        s.AtomCoords[a][1] - s.AtomCoords[b][1]);
  }

  @Test
  public void rowsOfAHundredAlternateDownAndUp() {
    for (int i = 0; i < 12200; i++) {
      // Worked cases: atom 150 has 150 % 200 = 150, so it is up (1), while atom 250 has 50, so it
      // is down (0).
      assertEquals("atom " + i, i % 200 < 100 ? 0 : 1, s.AtomIsUp[i]);
    }
  }

  @Test
  public void everyAtomCarriesItsRowsDirectionState() {
    for (int i = 0; i < 12200; i++) {
      // The state cycles every four rows: atom 350 is in row 3 and has state 3, atom 450 is in row
      // 4 and has state 0.
      assertEquals("atom " + i, (i / 100) % 4, s.directionState[i]);
    }
  }

  @Test
  public void chargesStepOnlyToFreeNeighbouringAtoms() {
    // A recombination time of 100 keeps charges alive through the 30 steps.
    sim.recombinationTimeSpinner.setValue(100);
    int moves = 0;
    for (int k = 0; k < 30; k++) {
      int[] before = s.chargePlaces.clone();
      step();
      boolean[] taken = new boolean[12200];
      for (int j = 0; j < s.chargeNumber; j++) {
        int atom = s.chargePlaces[j];
        assertTrue("two charges on atom " + atom, !taken[atom]);
        taken[atom] = true;
        if (atom != before[j]) {
          moves++;
          // A distance under 51 is taken as one neighbour step, for example atoms 3050 and 3150
          // below.
          assertTrue(before[j] + " to " + atom, distance(before[j], atom) < 51);
        }
      }
    }
    assertTrue(moves > 100);
  }

  @Test
  public void mobilitySetsTheWaitAfterAMove() {
    sim.electronMobilitySpinner.setValue(20);
    sim.holeMobilitySpinner.setValue(1);
    for (int k = 0; k < 10; k++) {
      step();
    }
    int waitingHoles = 0;
    for (int j = 0; j < s.chargeNumber; j++) {
      int atom = s.chargePlaces[j];
      if (s.AtomElectron[atom] == 1) {
        // With spinner values 20 and 1, no electron is still waiting after 10 steps, while at
        // least one hole is.
        assertTrue(s.AtomMoveNow[atom] <= 0);
      } else if (s.AtomMoveNow[atom] > 0) {
        waitingHoles++;
      }
    }
    assertTrue(waitingHoles > 0);
  }

  @Test
  public void fullNewPairChanceAddsABlockedPairEachStep() {
    sim.creationChanceSpinner.setValue(100);
    clearCharges();
    step();
    step();
    // A chance of 100 creates exactly one pair per step, so two steps give two electrons and two
    // holes.
    assertEquals(4, s.chargeNumber);
    assertEquals(2, s.electronNumber);
    assertEquals(2, s.holeNumber);
    for (int j = 0; j < 4; j++) {
      // New charges start blocked, so a pair is not removed on the step that made it.
      assertTrue(s.blockRecombination[s.chargePlaces[j]] > 0);
    }
  }

  @Test
  public void neighbouringElectronAndHoleRecombineUnlessBlocked() {
    sim.recombinationTimeSpinner.setValue(5);
    assertTrue(distance(3050, 3150) < 51);
    clearCharges();
    // With block 20 the neighbours stay apart and neither starts a recombination countdown.
    put(3050, 1, 20);
    put(3150, 2, 20);
    step();
    assertEquals(2, s.chargeNumber);
    assertTrue(s.AtomMoveNow[s.chargePlaces[0]] >= 0 && s.AtomMoveNow[s.chargePlaces[1]] >= 0);

    clearCharges();
    put(3050, 1, 0);
    put(3150, 2, 0);
    step();
    // Unblocked, both charges get AtomMoveNow -5, the negative recombination time.
    assertEquals(-5, s.AtomMoveNow[3050]);
    assertEquals(-5, s.AtomMoveNow[3150]);
    // They survive the checks before steps 2 to 5 and are gone after the fifth step.
    for (int k = 2; k <= 5; k++) {
      assertEquals("step " + k, 2, s.chargeNumber);
      step();
    }
    assertEquals(0, s.chargeNumber);
    assertEquals(0, s.electronNumber + s.holeNumber);
    assertEquals(0, s.AtomElectron[3050] + s.AtomElectron[3150]);
  }

  /** Steps until a marker shows in the top row and returns its column. */
  int stepUntilTopMarker() {
    // Gives up after 3000 steps. The column index is also the atom's index in the top row.
    for (int k = 0; k < 3000; k++) {
      step();
      for (int c = 0; c < 100; c++) {
        if (s.electronInjectUpperHalf[c][0] > 0) {
          return c;
        }
      }
    }
    throw new AssertionError("no charge crossed the top row");
  }

  int bottomMarker() {
    for (int c = 0; c < 100; c++) {
      // Scans the bottom-row markers without stepping. Column c is atom 12100 + c.
      if (s.electronInjectLowerHalf[c][0] > 0) {
        return c;
      }
    }
    throw new AssertionError("no marker in the bottom row");
  }

  @Test
  public void forwardFieldInjectsChargesAtTopAndBottom() {
    sim.exFieldStrengthSpinner.setValue(100);
    int top = stepUntilTopMarker();
    int bottom = bottomMarker();
    // With a forward field, both markers read 1: an electron is put on the top atom and a hole on
    // the bottom atom.
    assertEquals(1, s.electronInjectUpperHalf[top][1]);
    assertEquals(1, s.electronInjectLowerHalf[bottom][1]);
    assertEquals(1, s.AtomElectron[top]);
    assertEquals(2, s.AtomElectron[12100 + bottom]);
  }

  @Test
  public void reverseFieldTakesChargesOutAtTopAndBottom() {
    sim.reverseButton.doClick();
    sim.exFieldStrengthSpinner.setValue(100);
    int top = stepUntilTopMarker();
    int bottom = bottomMarker();
    // With a reverse field, both markers read 0 and the top atom is emptied. The bottom atom still
    // holds a hole, but with a negative AtomMoveNow, like the recombining pair above.
    assertEquals(0, s.electronInjectUpperHalf[top][1]);
    assertEquals(0, s.electronInjectLowerHalf[bottom][1]);
    assertEquals(0, s.AtomElectron[top]);
    assertEquals(2, s.AtomElectron[12100 + bottom]);
    assertTrue(s.AtomMoveNow[12100 + bottom] < 0);
  }
}
