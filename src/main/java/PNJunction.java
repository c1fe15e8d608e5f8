/*
 * Builds a Swing applet, also runnable as a desktop window, that lays out a lattice of 12200 atom
 * sites with randomly spaced n and p dopants and hands them to a ScenePainter for drawing and
 * simulation. start builds the controls once, loads the painter's images and calls initCrystal,
 * which first copies every control into painter fields through initValues. Spinner changes, button
 * presses and each Swing timer tick all write into the same painter fields and then ask it to
 * refresh. The start button only flips painter.isRunning; the timer listener sees the cleared flag
 * on its next tick, stops itself and restores the button text.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own listener: the buttons, radio buttons and checkbox report to actionPerformed by
 * action command, and every spinner reports to stateChanged.
 */
public class PNJunction extends JApplet implements ActionListener, ChangeListener {

  // V 1.0                
  static String versionNumber = "v1.0";
  /**
   * Shared simulation and drawing state; every handler in this class writes into its public fields
   * and then calls refreshScene.
   */
  ScenePainter painter;
  /**
   * Each spinner is read only through initValues, which turns its value into the matching painter
   * field.
   */
  JSpinner crystalSizeSpinner;
  JSpinner recombinationTimeSpinner;
  JSpinner creationChanceSpinner;
  JSpinner exFieldStrengthSpinner;
  JSpinner electronMobilitySpinner;
  JSpinner holeMobilitySpinner;
  JSpinner temperatureSpinner;
  JButton startButton;
  JButton arrangeNewButton;
  JButton restartButton;
  JButton moveUpButton;
  JButton moveDownButton;
  JButton moveRightButton;
  JButton moveLeftButton;
  JLabel crystalSizeLabel;
  JLabel recombinationTimeLabel;
  JLabel creationChanceLabel;
  JLabel exFieldStrengthLabel;
  JLabel electronMobilityLabel;
  JLabel holeMobilityLabel;
  JLabel temperatureLabel;
  JLabel crystalSizeUnitLabel;
  JLabel exFieldStrengthUnitLabel;
  JLabel electronMobilityUnitLabel;
  JLabel temperatureUnitLabel;
  JLabel creationChanceUnitLabel;
  JLabel sourceLabel;
  JCheckBox showStatsCheckBox;
  JRadioButton forwardButton;
  JRadioButton reverseButton;
  Timer timer;
  /**
   * Timer period and initial delay in milliseconds, used when the timer is built and checked again
   * each time it is started.
   */
  int timerPause = 100;
  /**
   * Static so main can set it before an instance exists; initComponents and the start button
   * compare it to "German" and treat any other value as English.
   */
  static String language = "initalValue";
  /**
   * Keeps this marker when getParameter throws, so init then leaves the language chosen by main
   * untouched.
   */
  String givenParam = "nothing yet";
  static String ApplicationTitle = "P/N juntion";
  /**
   * Fixed seed 1: the first arrangement is the same on every launch, and each Arrange new
   * continues the same sequence, so the series of arrangements repeats between runs.
   */
  Random RandomGenerator = new Random(1);

  public void init() {

    UIManager.put("swing.boldMetal", Boolean.FALSE);

    // Outside a browser the applet has no stub, so getParameter throws NullPointerException; that
    // is the path taken when main calls init.
    try {
      // initialisation (mainly) with a web server params
      givenParam = getParameter("LanguageSettings");
    } catch (NullPointerException e) {

      System.out.println("could not get parameter 'LanguageSettings'");
    }

    // A missing parameter gives null and leaves language as it was, which initComponents then
    // treats as English.
    if (givenParam != null && givenParam.compareTo("nothing yet") != 0) {

      if (givenParam.compareTo("German") == 0) {
        language = "German";
      } else {
        language = "English";
      }

    }
  }

  public void start() {

    // Components are built before the timer exists; each tick reads the spinners and the start
    // button. A browser calls start again on each return to the page; the scene and its timer are
    // built only the first time.
    if (timer == null) {
      initComponents();
      timer = new Timer(timerPause, new timerEvent());
    }
  }

  public static void main(String[] args) {

    // initialisation (mainly) with param. from command line
    if (args.length > 0) {

      if (args[0].compareTo("German") == 0) {
        language = "German";
      } else {
        language = "English";
      }

    } else {

      language = "English";
    }

    if (language.compareTo("German") == 0) {
      ApplicationTitle = "P/N Kontakt";
    } else {
      ApplicationTitle = "P/N junction";
    }

    JFrame f = new JFrame(ApplicationTitle);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // init and start are called by hand because no browser drives the applet's life cycle; start
    // builds every component, so it must run before pack measures preferred sizes.
    JApplet applet = new PNJunction();
    applet.init();
    applet.start();
    f.getContentPane().add("Center", applet);
    f.pack();
    f.setVisible(true);
  }

  /**
   * Resolves the name under pictures/ relative to this class's package. A missing resource gives a
   * null URL, which ImageIO.read rejects with an exception; that and any read failure are printed
   * and yield null, so the painter may receive null for any picture.
   */
  private BufferedImage loadImage(String fileName) {
    String path = "pictures/" + fileName;
    URL url = PNJunction.class.getResource(path);

    BufferedImage image = null;
    try {
      image = ImageIO.read(url);
    } catch (Exception e) {
      image = null;
      System.out.println("Error loading Image '" + path + "': " + e);
    }

    return image;
  }

  public void initComponents() {

    // One constraints object is reused for every add; GridBagLayout copies it on each add, so only
    // fields changed before a call differ, and fields left set, such as insets and ipadx, carry on
    // to all later cells.
    GridBagConstraints c = new GridBagConstraints();

    Font serifFont12 = new Font("Arial", Font.PLAIN, 12);

    getContentPane().setLayout(new BorderLayout());

    JPanel controlPanel = new JPanel();
    JPanel miniControlPanel = new JPanel();
    JPanel painterPanel = new JPanel();
    JPanel overallPanel = new JPanel();

    controlPanel.setLayout(new GridBagLayout());
    miniControlPanel.setLayout(new GridBagLayout());
    overallPanel.setLayout(new BoxLayout(overallPanel, BoxLayout.PAGE_AXIS));
    overallPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Only the widgets in these branches depend on language; the unit labels, spinners and all
    // wiring below are shared.
    if (language.compareTo("German") == 0) {

      startButton = new JButton("Start");
      startButton.setMnemonic(KeyEvent.VK_S);
      restartButton = new JButton("Neustart");
      moveUpButton = new JButton("Hoch");
      moveDownButton = new JButton("Runter");
      moveLeftButton = new JButton("Links");
      moveRightButton = new JButton("Rechts");
      arrangeNewButton = new JButton("Neu verteilen");
      arrangeNewButton.setMnemonic(KeyEvent.VK_Z);
      creationChanceLabel = new JLabel("Neue Paare:");
      crystalSizeLabel = new JLabel("Größe:");
      recombinationTimeLabel = new JLabel("Rekombinationszeit:");
      exFieldStrengthLabel = new JLabel("Externes Feld");
      electronMobilityLabel = new JLabel("Elekt. Mob.");
      holeMobilityLabel = new JLabel("Lochbewegl.");
      temperatureLabel = new JLabel("Temperatur");
      forwardButton = new JRadioButton("Durchlassrichtung");
      reverseButton = new JRadioButton("Sperrichtung");
      showStatsCheckBox = new JCheckBox("Statistik anzeigen");
      forwardButton.setMnemonic(KeyEvent.VK_Q);
      reverseButton.setMnemonic(KeyEvent.VK_D);
      
    } else if (language.compareTo("XXX") == 0) {

      crystalSizeLabel = new JLabel("XXX:");


    } else {

      startButton = new JButton("Start");
      startButton.setMnemonic(KeyEvent.VK_S);
      restartButton = new JButton("Restart");
      moveUpButton = new JButton("Up");
      moveDownButton = new JButton("Down");
      moveLeftButton = new JButton("Left");
      moveRightButton = new JButton("Right");
      arrangeNewButton = new JButton("Arrange new");
      arrangeNewButton.setMnemonic(KeyEvent.VK_R);
      creationChanceLabel = new JLabel("New pairs:");
      crystalSizeLabel = new JLabel("Size:");
      recombinationTimeLabel = new JLabel("Recombination Time:");
      exFieldStrengthLabel = new JLabel("External Field");
      electronMobilityLabel = new JLabel("Elect. mob.");
      holeMobilityLabel = new JLabel("Hole mobility");
      temperatureLabel = new JLabel("Temperature");
      forwardButton = new JRadioButton("Forward polarity");
      reverseButton = new JRadioButton("Reverse polarity");
      showStatsCheckBox = new JCheckBox("Show statistic");
      forwardButton.setMnemonic(KeyEvent.VK_Q);
      reverseButton.setMnemonic(KeyEvent.VK_T);
    }

    // Unit labels read the same in every language.
    crystalSizeUnitLabel = new JLabel("%");
    exFieldStrengthUnitLabel = new JLabel("%");
    electronMobilityUnitLabel = new JLabel("%");
    temperatureUnitLabel = new JLabel("%");
    creationChanceUnitLabel = new JLabel("%");
    sourceLabel = new JLabel(versionNumber + "   Source & info:    www.pn-junction.example");

    showStatsCheckBox.setFont(serifFont12);
    showStatsCheckBox.setSelected(true);
    showStatsCheckBox.setActionCommand("showStatsPressed");
    showStatsCheckBox.addActionListener(this);

    forwardButton.setFont(serifFont12);
    forwardButton.setActionCommand("forwardButtonPressed");
    forwardButton.setSelected(true);
    forwardButton.addActionListener(this);

    reverseButton.setFont(serifFont12);
    reverseButton.setActionCommand("reverseButtonPressed");
    reverseButton.setSelected(false);
    reverseButton.addActionListener(this);

    //Group the radio buttons.

    ButtonGroup group = new ButtonGroup();
    // The group keeps exactly one of the two polarity buttons selected; forward starts selected
    // and the handlers set painter.polarity to 1 or -1 to match.
    group.add(forwardButton);
    group.add(reverseButton);

    //Create the spinners.

    SpinnerNumberModel exFieldStrengthModel = new SpinnerNumberModel(0, 0, 100, 10);
    // Each model is (initial, minimum, maximum, step); the field spinner steps by ten, matching
    // the rounding to tens in initValues, though a typed value can fall between steps.
    exFieldStrengthSpinner = new JSpinner(exFieldStrengthModel);
    JFormattedTextField tf = getTextField(exFieldStrengthSpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    exFieldStrengthSpinner.addChangeListener(this);

    // Both mobility spinners run from 1 to 20 because initValues stores 21 minus the value, which
    // then also stays between 1 and 20.
    SpinnerNumberModel electronMobilityModel = new SpinnerNumberModel(18, 1, 20, 1);
    electronMobilitySpinner = new JSpinner(electronMobilityModel);
    tf = getTextField(electronMobilitySpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    electronMobilitySpinner.addChangeListener(this);

    SpinnerNumberModel holeMobilityModel = new SpinnerNumberModel(10, 1, 20, 1);
    holeMobilitySpinner = new JSpinner(holeMobilityModel);
    tf = getTextField(holeMobilitySpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    holeMobilitySpinner.addChangeListener(this);

    SpinnerNumberModel creationChanceModel = new SpinnerNumberModel(0, 0, 100, 1);
    creationChanceSpinner = new JSpinner(creationChanceModel);
    tf = getTextField(creationChanceSpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    creationChanceSpinner.addChangeListener(this);

    // Size cannot go below 5, which keeps the scaled crystalSize in initValues above zero.
    SpinnerNumberModel crystalSizeModel = new SpinnerNumberModel(5, 5, 100, 1);
    crystalSizeSpinner = new JSpinner(crystalSizeModel);
    tf = getTextField(crystalSizeSpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    crystalSizeSpinner.addChangeListener(this);
    crystalSizeLabel.setLabelFor(crystalSizeSpinner);

    // Recombination time may be 0; it is passed to the painter as it stands.
    SpinnerNumberModel recombinationTimeModel = new SpinnerNumberModel(15, 0, 100, 1);
    recombinationTimeSpinner = new JSpinner(recombinationTimeModel);
    tf = getTextField(recombinationTimeSpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    recombinationTimeSpinner.addChangeListener(this);

    SpinnerNumberModel temperatureModel = new SpinnerNumberModel(10, 1, 100, 1);
    temperatureSpinner = new JSpinner(temperatureModel);
    tf = getTextField(temperatureSpinner);
    if (tf != null) {
      tf.setFont(serifFont12);
      tf.setColumns(4);
      tf.setHorizontalAlignment(JTextField.RIGHT);
    }
    temperatureSpinner.addChangeListener(this);

    // The painter must exist and hold its images before initCrystal runs, since that method fills
    // its arrays and the first refresh draws with these pictures.
    painter = new ScenePainter();
    painter.atomSilicon = loadImage("silicon.png");
    painter.atomLightBlueUp = loadImage("silicon-lightblue-up.png");
    painter.atomLightBlueDown = loadImage("silicon-lightblue-down.png");
    painter.atomLightRedUp = loadImage("silicon-lightred-up.png");
    painter.atomLightRedDown = loadImage("silicon-lightred-down.png");
    painter.atomDarkBlueUp = loadImage("silicon-darkblue-up.png");
    painter.atomDarkBlueDown = loadImage("silicon-darkblue-down.png");
    painter.atomDarkRedUp = loadImage("silicon-darkred-up.png");
    painter.atomDarkRedDown = loadImage("silicon-darkred-down.png");
    painter.atomGreyUp = loadImage("aluminum-up.png");
    painter.atomGreyDown = loadImage("aluminum-down.png");
    painter.atomGoldUp = loadImage("phosphorus-up.png");
    painter.atomGoldDown = loadImage("phosphorus-down.png");
    painter.recombination = loadImage("recombination.png");

    crystalSizeUnitLabel.setFont(serifFont12);
    creationChanceUnitLabel.setFont(serifFont12);
    creationChanceLabel.setFont(serifFont12);
    crystalSizeLabel.setFont(serifFont12);
    recombinationTimeLabel.setFont(serifFont12);
    sourceLabel.setFont(serifFont12);

    //initialise the buttons

    startButton.setFont(serifFont12);
    startButton.setActionCommand("startButtonPressed");
    startButton.addActionListener(this);
    restartButton.setFont(serifFont12);
    restartButton.setActionCommand("restartButtonPressed");
    restartButton.addActionListener(this);
    arrangeNewButton.setFont(serifFont12);
    arrangeNewButton.setActionCommand("arrangeNewButtonPressed");
    arrangeNewButton.addActionListener(this);
    moveUpButton.setFont(serifFont12);
    moveUpButton.setActionCommand("moveUpButtonPressed");
    moveUpButton.addActionListener(this);
    moveDownButton.setFont(serifFont12);
    moveDownButton.setActionCommand("moveDownButtonPressed");
    moveDownButton.addActionListener(this);
    moveLeftButton.setFont(serifFont12);
    moveLeftButton.setActionCommand("moveLeftButtonPressed");
    moveLeftButton.addActionListener(this);
    moveRightButton.setFont(serifFont12);
    moveRightButton.setActionCommand("moveRightButtonPressed");
    moveRightButton.addActionListener(this);

    // Up, left, right and down sit at (1,0), (0,1), (2,1) and (1,2), forming a cross; the whole
    // pad then spans a 3 by 3 block from column 9, row 1 of the control panel.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 1;
    miniControlPanel.add(moveUpButton, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    miniControlPanel.add(moveLeftButton, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 2;
    c.gridy = 1;
    c.gridwidth = 1;
    miniControlPanel.add(moveRightButton, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    miniControlPanel.add(moveDownButton, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 9;
    c.gridy = 1;
    c.gridwidth = 3;
    c.gridheight = 3;
    controlPanel.add(miniControlPanel, c);

    // Insets and padding are set only after the arrow pad is added, so they apply to every later
    // control but not to the pad.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.ipadx = 10;
    c.insets = new Insets(5, 5, 5, 5);

    // Resets the height of 3 left over from the arrow pad, so later controls each take one row.
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 9;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(crystalSizeLabel, c);

    c.gridx = 10;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(crystalSizeSpinner, c);

    c.gridx = 11;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(crystalSizeUnitLabel, c);

    c.gridx = 3;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(temperatureLabel, c);

    c.gridx = 4;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(temperatureSpinner, c);

    c.gridx = 5;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(temperatureUnitLabel, c);

    c.gridx = 6;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(recombinationTimeLabel, c);

    c.gridx = 7;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(recombinationTimeSpinner, c);

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(creationChanceLabel, c);

    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(creationChanceSpinner, c);

    c.gridx = 2;
    c.gridy = 0;
    c.gridwidth = 1;
    controlPanel.add(creationChanceUnitLabel, c);

    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(exFieldStrengthLabel, c);

    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(exFieldStrengthSpinner, c);

    c.gridx = 2;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(exFieldStrengthUnitLabel, c);

    c.gridx = 3;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(electronMobilityLabel, c);

    c.gridx = 4;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(electronMobilitySpinner, c);

    c.gridx = 5;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridx = 6;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(holeMobilityLabel, c);

    c.gridx = 7;
    c.gridy = 1;
    c.gridwidth = 1;
    controlPanel.add(holeMobilitySpinner, c);

    c.gridx = 8;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 6;
    controlPanel.add(showStatsCheckBox, c);

    c.gridx = 6;
    c.gridy = 2;
    c.gridwidth = 1;
    controlPanel.add(forwardButton, c);

    c.gridx = 7;
    c.gridy = 2;
    c.gridwidth = 1;
    controlPanel.add(reverseButton, c);

    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 2;
    controlPanel.add(arrangeNewButton, c);

    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 2;
    controlPanel.add(restartButton, c);

    c.gridx = 4;
    c.gridy = 3;
    c.gridwidth = 2;
    controlPanel.add(startButton, c);

    c.gridx = 6;
    c.gridy = 3;
    c.gridwidth = 3;
    // NONE and LINE_END are set last so only the source label is kept at its natural size and
    // pushed to the end of its cells.
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.LINE_END;
    controlPanel.add(sourceLabel, c);

    painterPanel.add("Center", painter);
    overallPanel.add(controlPanel);
    overallPanel.add(painterPanel);
    getContentPane().add(overallPanel);
    // Pressing Enter anywhere in the applet fires the start button, toggling the run.
    getRootPane().setDefaultButton(startButton);

    // Runs last because it reads every spinner and the checkbox through initValues and fills the
    // painter's arrays before the first draw.
    initCrystal();
  }

  /**
   * Returns the spinner's text field when the editor is the standard one, else prints a warning
   * and returns null; every caller here checks for null before styling.
   */
  public JFormattedTextField getTextField(JSpinner spinner) {
    JComponent editor = spinner.getEditor();
    if (editor instanceof JSpinner.DefaultEditor) {
      return ((JSpinner.DefaultEditor) editor).getTextField();
    } else {
      System.err.println("Unexpected editor type: "
              + spinner.getEditor().getClass()
              + " isn't a descendant of DefaultEditor");
      return null;
    }
  }

  /**
   * Copies every control into the painter; it runs at the start of initCrystal, on each spinner
   * change and on each timer tick, so settings apply live. Size is scaled by sceneWidth/960 and
   * 2.2, so with a 960-wide scene the minimum 5 gives 11.0. Both mobilities are stored as 21 minus
   * the spinner value, turning 1..20 into 20..1; the default electron 18 gives 3 and hole 10 gives
   * 11.
   */
  public void initValues() {

    // create crystal size, from percent value to real value
    // 2.2 is a correction factor to put all atoms in scene

    painter.crystalSize = ((Integer) crystalSizeSpinner.getValue()).doubleValue()
            * painter.sceneWidth / 960 * 2.2;

    // create recombination time, from percent value to real value
    painter.recombinationTime = (Integer) recombinationTimeSpinner.getValue();

    // create creation Chance, from percent value to real value
    painter.creationChance = (Integer) creationChanceSpinner.getValue();

    // create hole mobility, from percent value to real value
    painter.holeMobility = 21 - (Integer) holeMobilitySpinner.getValue();

    // create extern field, from percent value to real value
    painter.exFieldStrength = (Integer) exFieldStrengthSpinner.getValue();
    // Integer division drops the units digit, so a typed 37 becomes 30.
    painter.exFieldStrength = painter.exFieldStrength / 10 * 10;
    // Writing a rounded value back makes the spinner fire one more change, which reruns this
    // method with 30 and then stops because the value no longer changes.
    exFieldStrengthSpinner.setValue(painter.exFieldStrength);

    // create electron mobility, from percent value to real value
    painter.electronMobility = 21 - ((Integer) electronMobilitySpinner.getValue()).intValue();

    // create temperature, from percent value to real value
    painter.crystalTemperature = (Integer) temperatureSpinner.getValue();

    // Also read on every tick, which is why the checkbox handler only needs to refresh while
    // stopped.
    painter.showStats = showStatsCheckBox.isSelected();
  }

  /**
   * Rebuilds positions, dopant sites and zone tallies from scratch; it runs at startup and on
   * Arrange new, and leaves the view offset, polarity and running flag alone.
   */
  public void initCrystal() {

    int doubleRowPosition, loop1, loop2, loop3, dopeCount = 0, impurityCount = 0, rowState = 0;
    double separator, startX, startY;

    initValues();

    // create diamond lattice, position of electron charge
    // generate all atom coordinates
    separator = 50;
    dopeCount = 0;
    loop3 = 0;
    loop2 = 0;
    impurityCount = 0;
    // The counts are cleared because they are only incremented per dopant below and Arrange new
    // reuses the painter.
    painter.electronNumber = 0;
    painter.holeNumber = 0;
    // Rows start at y = 50 + 50 + 3·cos60°·50 = 175, and atoms within a row step 2·sin60°·50 ≈
    // 86.6 apart in x.
    startX = 0;
    // the angle 1.0471975666666666 is about 60 degrees
    startY = separator + separator + 3 * Math.cos(1.0471975666666666) * separator;
    // The zone tallies must start at zero because the loop only increments or decrements them.
    for (int i = 0; i < 8; i++) {
      painter.impuritySumZones[i] = 0;
    }
    // Visits 12200 sites at 100 per row, so 122 rows; every site's type, charge, move value and
    // block flag is reset in the same pass, so no site keeps a dopant from an earlier arrangement.
    for (loop1 = 0; loop1 < 12200; loop1++) {
      // position inside a double row of 200 atoms, the second 100 are "up" atoms
      doubleRowPosition = loop1;
      // Reduces loop1 into 0..199 so that values from 100 up mark an "up" atom; e.g. 250 becomes
      // 50 (down) and 350 becomes 150 (up).
      while (doubleRowPosition >= 200) {
        doubleRowPosition = doubleRowPosition - 200;
      }
      // The second row of each pair is marked up, so rows alternate down, up, down, up.
      if (doubleRowPosition > 99) {
        painter.AtomIsUp[loop1] = 1;
      } else {
        painter.AtomIsUp[loop1] = 0;
      }
      painter.AtomCoords[loop1][0] = startX;
      painter.AtomCoords[loop1][1] = startY;
      // Takes the row's state before it advances below, so all 100 atoms of a row share one state.
      painter.directionState[loop1] = rowState;
      startX += separator * 2 * Math.sin(1.0471975666666666);
      loop3++;
      // Each row holds 100 atoms. Rows cycle through four states in rowState, so the X offsets and
      // Y steps repeat every four rows.
      if (loop3 == 100) {
        loop3 = 0;
        //alternative X
        if (rowState == 0 || rowState == 1) {
          // Rows after states 0 and 1 start at x ≈ 43.3, half a step, and rows after states 2 and
          // 3 at 0, so the four-row cycle starts its rows at 0, 43.3, 43.3 and 0.
          startX = separator * Math.sin(1.0471975666666666);
        } else {
          startX = 0;
        }
        //alternative Y
        if (rowState == 0 || rowState == 2) {
          // After states 0 and 2 the next row lies 25 lower, after states 1 and 3 it lies 50
          // lower, so from 175 rows 1 to 4 sit at 200, 250, 275 and 325.
          startY += separator * Math.cos(1.0471975666666666);
        } else {
          startY += separator;
        }
        rowState++;
        if (rowState == 4) {
          rowState = 0;
        }
      }

      // Type Atom (1 = n-dope, 2 = p-dope), Type Electron (1=Negative, 2=Positive, 0 = not occupied)
      painter.AtomType[loop1] = 0;
      painter.AtomElectron[loop1] = 0;
      painter.AtomMoveNow[loop1] = 0;
      painter.blockRecombination[loop1] = 0;

      // place dope electrons
      loop2++;
      // loop2 counts sites since the last dopant and first reaches 120 at site 119. It then
      // restarts at a random -1..8, so the next dopant comes 121 down to 112 sites later; a
      // restart at 3 places it 117 sites on.
      if (loop2 == 120) {
        loop2 = RandomGenerator.nextInt(10) - 1;
        dopeCount++;
        // dopeCount and impurityCount always advance together, so chargePlaces and impurityPlaces
        // share one index per dopant.
        painter.chargePlaces[dopeCount - 1] = loop1;
        // target places for moving charges
        painter.chargePlacesNew[dopeCount - 1][0] = loop1;
        // The lower 6100 sites form the n side, with charge marker 1 and a move value of 0 or 1;
        // the rest form the p side, with marker 2 and a move value from 0 to 5.
        if (loop1 < 6100) {
          painter.chargePlacesNew[dopeCount - 1][1] = 1;
          painter.AtomMoveNow[loop1] = RandomGenerator.nextInt(2);
        } else {
          painter.chargePlacesNew[dopeCount - 1][1] = 2;
          painter.AtomMoveNow[loop1] = RandomGenerator.nextInt(6);
        }
        painter.chargePlacesNew[dopeCount - 1][2] = 0;
        impurityCount++;
        painter.impurityPlaces[impurityCount - 1] = loop1;

        // atoms in the first half are phosphorus atoms (n-dope), the others aluminum (p-dope)
        if (loop1 < 6100) {
          painter.AtomType[loop1] = 1;
          painter.AtomElectron[loop1] = 1;
          painter.electronNumber++;
          // Zones 0 to 3 cover the n side and zones 4 to 7 the p side, so only the first four
          // tests can match here; each zone spans 1500 sites except the outer two, which span
          // 1600.
          if (loop1 < 1600) {
            painter.impuritySumZones[0]++;
          }
          if (loop1 >= 1600 && loop1 < 3100) {
            painter.impuritySumZones[1]++;
          }
          if (loop1 >= 3100 && loop1 < 4600) {
            painter.impuritySumZones[2]++;
          }
          if (loop1 >= 4600 && loop1 < 6100) {
            painter.impuritySumZones[3]++;
          }
          if (loop1 >= 6100 && loop1 < 7600) {
            painter.impuritySumZones[4]++;
          }
          if (loop1 >= 7600 && loop1 < 9100) {
            painter.impuritySumZones[5]++;
          }
          if (loop1 >= 9100 && loop1 < 10600) {
            painter.impuritySumZones[6]++;
          }
          if (loop1 >= 10600) {
            painter.impuritySumZones[7]++;
          }
          
        } else {
          painter.AtomType[loop1] = 2;
          painter.AtomElectron[loop1] = 2;
          painter.holeNumber++;
          // Each p-side dopant lowers its zone's tally, so only zones 4 to 7 are reached here and
          // their tallies go negative.
          if (loop1 < 1600) {
            painter.impuritySumZones[0]--;
          }
          if (loop1 >= 1600 && loop1 < 3100) {
            painter.impuritySumZones[1]--;
          }
          if (loop1 >= 3100 && loop1 < 4600) {
            painter.impuritySumZones[2]--;
          }
          if (loop1 >= 4600 && loop1 < 6100) {
            painter.impuritySumZones[3]--;
          }
          if (loop1 >= 6100 && loop1 < 7600) {
            painter.impuritySumZones[4]--;
          }
          if (loop1 >= 7600 && loop1 < 9100) {
            painter.impuritySumZones[5]--;
          }
          if (loop1 >= 9100 && loop1 < 10600) {
            painter.impuritySumZones[6]--;
          }
          if (loop1 >= 10600) {
            painter.impuritySumZones[7]--;
          }
        }
      }
    }

    for (int i = 0; i < 8; i++) {
      // Each zone's charge sum starts as its negated dopant tally, so a zone with 13 n dopants
      // starts at -13 and tally plus charge sum is zero before any charge moves.
      painter.chargeSumZones[i] = 0 - painter.impuritySumZones[i];
    }


    // One charge is placed per dopant, so both counts equal the number of dopants placed.
    painter.chargeNumber = impurityCount;
    painter.impurityNumber = impurityCount;
  }

  /**
   * Any spinner change re-reads every setting and redraws, also while running; a size change
   * alters crystalSize but does not call initCrystal.
   */
  public void stateChanged(ChangeEvent e) {

    initValues();
    painter.refreshScene();
  }

  /**
   * Tests each action command with independent ifs, and each command matches one branch. Pan,
   * polarity and checkbox changes redraw only when stopped, because while running the timer
   * redraws on every tick.
   */
  public void actionPerformed(ActionEvent e) {

    if ("showStatsPressed".equals(e.getActionCommand())) {

      if (painter.isRunning == false) {

        painter.showStats = showStatsCheckBox.isSelected();
        painter.refreshScene();
      }
    }
    if ("moveDownButtonPressed".equals(e.getActionCommand())) {

      // Pans the view by 25 per press; the offset is not bounded here.
      painter.upperLeftCornerY += 25;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("moveUpButtonPressed".equals(e.getActionCommand())) {

      painter.upperLeftCornerY -= 25;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("moveLeftButtonPressed".equals(e.getActionCommand())) {

      painter.upperLeftCornerX -= 25;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("moveRightButtonPressed".equals(e.getActionCommand())) {

      painter.upperLeftCornerX += 25;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("forwardButtonPressed".equals(e.getActionCommand())) {

      painter.polarity = 1;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("reverseButtonPressed".equals(e.getActionCommand())) {

      painter.polarity = -1;

      if (painter.isRunning == false) {
        painter.refreshScene();
      }
    }
    if ("arrangeNewButtonPressed".equals(e.getActionCommand())) {

      // Draws the next arrangement from the shared seeded generator and redraws at once, even
      // while running.
      initCrystal();
      painter.refreshScene();
    }
    if ("restartButtonPressed".equals(e.getActionCommand())) {

      // An unseeded generator picks the move values, so they differ between presses, unlike the
      // seeded arrangement.
      Random generator = new Random();

      painter.electronNumber = 0;
      painter.holeNumber = 0;
      // Every site is cleared first, so charges that have left their dopant sites are removed
      // before the counts are rebuilt.
      for (int i = 0; i < 12200; i++) {
        painter.AtomElectron[i] = 0;
        painter.AtomMoveNow[i] = 0;
        painter.blockRecombination[i] = 0;
      }
      // Puts one charge back on each dopant site, using impurityPlaces and AtomType from the last
      // arrangement, so dopant positions do not change.
      for (int i = 0; i < painter.impurityNumber; i++) {
        painter.chargePlacesNew[i][0] = painter.impurityPlaces[i];
        painter.chargePlaces[i] = painter.impurityPlaces[i];
        if (painter.AtomType[painter.impurityPlaces[i]] == 1) {
          painter.AtomElectron[painter.impurityPlaces[i]] = 1;
          painter.electronNumber++;
          painter.chargePlacesNew[i][1] = 1;
          painter.AtomMoveNow[painter.impurityPlaces[i]] = generator.nextInt(2);
        }
        if (painter.AtomType[painter.impurityPlaces[i]] == 2) {
          painter.AtomElectron[painter.impurityPlaces[i]] = 2;
          painter.holeNumber++;
          painter.chargePlacesNew[i][1] = 2;
          painter.AtomMoveNow[painter.impurityPlaces[i]] = generator.nextInt(6);
        }
      }
      painter.chargeNumber = painter.impurityNumber;
      painter.refreshScene();
    }
    if ("startButtonPressed".equals(e.getActionCommand())) {

      // Stopping only clears the flag; the timer listener stops the timer and resets the label on
      // its next tick, up to timerPause milliseconds later.
      if (painter.isRunning) {
        painter.isRunning = false;
      } else {
        if (language.compareTo("German") == 0) {
          startButton.setText("Stopp");
        } else if (language.compareTo("XXX") == 0) {
          startButton.setText("Stop");
        } else {
          startButton.setText("Stop");
        }
        // The initial delay is set again only when it differs, so a changed timerPause also
        // governs the first tick.
        if (timer.getInitialDelay() != timerPause) {
          timer.setInitialDelay(timerPause);
        }

        // start the physical engine
        timer.start();
        // The first tick fires on the event thread after the initial delay, by which time this
        // flag is already set.
        painter.isRunning = true;
      }
    }
  }
  
  /**
   * Runs on every tick on the event thread. When the flag is cleared it stops the timer and
   * restores the label, yet still updates and redraws once, so the last frame reflects the current
   * settings.
   */
  private class timerEvent implements ActionListener {

    public void actionPerformed(ActionEvent e) {

      if (painter.isRunning == false) {

        timer.stop();

        if (language.compareTo("German") == 0) {
          startButton.setText("Start");
        } else if (language.compareTo("XXX") == 0) {
          startButton.setText("Start");
        } else {
          startButton.setText("Start");
        }
      }

      // Re-reading the controls each tick lets spinner and checkbox changes take effect while
      // running.
      initValues();

      painter.refreshScene();
    }
  }

}
