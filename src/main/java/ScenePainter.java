import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Renders the lattice and also advances the charge simulation by one step per paint, so the
 * repaint rate sets the simulation speed.
 */
class ScenePainter extends Component {

	// output panel width, height, etc.

	int sceneHeight = 540;
	int sceneWidth = 960;

	// mathematical structure constants

	double[][] AtomCoords = new double[12200][2];	// x and y coordinates  
	int[] AtomIsUp = new int[12200];				// 1 if atom points up, else 0
	int[] AtomElectron = new int[12200];			// 1 for an electron, 2 for a hole, 0 for the normal state
	int[] AtomType = new int[12200];				// 1 or 2 if it's red impurity (1) or blue (2)
	int[] AtomMoveNow = new int[12200];				// > 0 while waiting for the next move, negative while recombining
	int[] blockRecombination = new int[12200];		// > 0 while the charge here may not recombine

	// pure algorithmic constants - 
	
	int chargeNumber = 0;							// number of moving electrons and holes together
	int impurityNumber = 0;							// number of all impurities (blue and red)
	/**
	 * Selects which of the four neighbour sets (0-3) a charge on this atom steps to.
	 */
	int[] directionState = new int[12200];
	/**
	 * Atom index of each charge after the last step; only the first chargeNumber entries are
	 * valid.
	 */
	int[] chargePlaces = new int[12200];
	int[] impurityPlaces = new int[12200];
	int[][] chargePlacesNew = new int[12200][3];	// tells which atom-index has which moving electron or hole, and current state (electron or hole), and a recombination block timer
	/**
	 * Per column: frames left to show the marker, and 1 for an injected charge or 0 for a removed
	 * one.
	 */
	int[][] electronInjectUpperHalf = new int[100][2];
	int[][] electronInjectLowerHalf = new int[100][2];
	int[] chargeSumZones = new int[8];				// the charge of the zones - zone 0 is at the top, zone 7 at the bottom
	int[] impuritySumZones = new int[8];
	
	// variable constants (mostly user-facing)
	
	double crystalSize = 20;						// drawing scale in percent of the base structure size
	/**
	 * This holds the scale the background was last drawn at. It starts unequal to crystalSize so
	 * the first paint draws the background.
	 */
	double crystalSizeOld = 21;
	/**
	 * Frames a recombining pair stays visible; 100 or more stops the countdown.
	 */
	int recombinationTime = 5;
	double crystalTemperature = 0;
	int creationChance = 0;
	/**
	 * Exclusive upper bound of a hole's random wait in frames; must be at least 1.
	 */
	int holeMobility = 15;
	int exFieldStrength = 0;
	/**
	 * Same as holeMobility, for electrons.
	 */
	int electronMobility = 10;
	int electronNumber = 0;
	int holeNumber = 0;

	// constants related to pretty painting - pixels and pictures - upper left corner

	BufferedImage bufferImage = null;
	BufferedImage backgroundImage = null;
	Graphics2D bufferImageSurface = null;
	Graphics2D backgroundImageSurface = null;

	boolean isRunning = false;
	boolean showStats = true;

	BufferedImage atomSilicon = null;
	BufferedImage atomLightRedUp = null;
	BufferedImage atomLightRedDown = null;
	BufferedImage atomLightBlueUp = null;
	BufferedImage atomLightBlueDown = null;
	BufferedImage atomDarkBlueUp = null;
	BufferedImage atomDarkBlueDown = null;
	BufferedImage atomDarkRedUp = null;
	BufferedImage atomDarkRedDown = null;
	BufferedImage atomGreyUp = null;
	BufferedImage atomGreyDown = null;
	BufferedImage atomGoldUp = null;
	BufferedImage atomGoldDown = null;
	BufferedImage recombination = null;

	String picName = "drawing.jpg";
	int picNumber = 0;
	int savePics = 0;

	int vibration = 0;
	double vibrateX = 0;
	double vibrateY = 0;
	/**
	 * Either 1 or -1; multiplies the external field.
	 */
	int polarity = 1;	
	int upperLeftCornerX = 30;
	int upperLeftCornerY = 0;
	int upperLeftCornerXold = 0;
	int upperLeftCornerYold = 0;
	int exFieldStrengthOld = 0;
	int polarityOld = 1;

	public Dimension getPreferredSize() {
		return new Dimension(sceneWidth, sceneHeight);
	}

	void refreshScene() {
		repaint();
	}

	/**
	 * Order per frame: cached background, impurities and charges with their counters, zone
	 * statistics, one simulation step, copy to screen, optional PNG save.
	 */
	public void paint(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;
		int c2 = 0;
		int c3 = 0;
		int c7 = 0;
		double ce1 = 0;
		double ce2 = 0;
		double distance = 0;
		double relativeForce = 0;
		double forceAngle = 0;
		int[] polyX = new int[3];
		int[] polyY = new int[3];

		// Buffers are created on the first paint because createImage returns null until the
		// component is displayable.
		if (bufferImage == null) {
			bufferImage = (BufferedImage) createImage(sceneWidth, sceneHeight);
			bufferImageSurface = bufferImage.createGraphics();
			backgroundImage = (BufferedImage) createImage(sceneWidth, sceneHeight);
			backgroundImageSurface = backgroundImage.createGraphics();
			Font f = new Font("Arial", Font.PLAIN, 16);
			bufferImageSurface.setFont(f);
		}	// end if

		// draw the silicon crystal background only when the view has changed

		Composite composite = g2d.getComposite();
		Random random = new Random();
		
		// The background is cached in backgroundImage and redrawn only when scale, offset or field
		// changed. In vibration mode it is redrawn every frame.
		if (crystalSize != crystalSizeOld || upperLeftCornerYold != upperLeftCornerY || upperLeftCornerXold != upperLeftCornerX 
				||  exFieldStrength != exFieldStrengthOld || polarity != polarityOld || vibration == 1) {
			
			backgroundImageSurface.setBackground(new Color(217, 217, 217));
			backgroundImageSurface.clearRect(0,0,sceneWidth,sceneHeight);
		
			// When no field is applied both bands are grey. Otherwise polarity swaps which band is
			// red.
			if (exFieldStrength == 0) {
				backgroundImageSurface.setColor(new Color(200, 200, 200));
			}
			else if (polarity == 1) {
				backgroundImageSurface.setColor(new Color(150, 150, 150));
			}
			else {
				backgroundImageSurface.setColor(new Color(255, 150, 150));
			}
			
			// Scaled band: at crystalSize 20 it starts at x = 6 and is 1732 by 46 pixels, so it is
			// clipped by the 960-pixel panel.
			backgroundImageSurface.fillRect((int)(upperLeftCornerX*crystalSize/100),(int)(upperLeftCornerY*crystalSize/100),(int)(8660*crystalSize/100),(int)(230*crystalSize/100));
			
			if (exFieldStrength == 0) {
				backgroundImageSurface.setColor(new Color(200, 200, 200));
			}
			else if (polarity == 1) {
				backgroundImageSurface.setColor(new Color(255, 150, 150));
			}
			else {
				backgroundImageSurface.setColor(new Color(150, 150, 150));
			}
			
			backgroundImageSurface.fillRect((int)(upperLeftCornerX*crystalSize/100),(int)((4750+upperLeftCornerY)*crystalSize/100),(int)(8660*crystalSize/100),(int)(230*crystalSize/100));
					
			// Pass 1 draws the even blocks of 100 indices: 0-99, then 200-299 and so on. At i = 99
			// the index jumps to 199, and the loop's increment makes it 200. Together with pass 2
			// every atom is drawn exactly once.
			for (int i=0; i < 12200; i++) {

				if (vibration == 1) {
					// Gives a jitter of -2.5 to 2.45 base units per axis.
					vibrateX = (random.nextInt(100) - 50)/20d;
					vibrateY = (random.nextInt(100) - 50)/20d;
				}

				// Atoms are drawn 0.6 * crystalSize pixels square, which is 12 pixels at
				// crystalSize 20.
				backgroundImageSurface.drawImage(atomSilicon, (int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);

				if (vibration == 1) {
					// These scripted highlights depend on picNumber, which only advances while
					// pictures are being saved.
					if (i == 605 && picNumber > 1 && picNumber < 50) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 605 && picNumber > 500 && picNumber < 600) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 705 && picNumber > 599 && picNumber < 700) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 706 && picNumber > 500 && picNumber < 550) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 606 && picNumber > 549 && picNumber < 570) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 707 && picNumber > 569 && picNumber < 620) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 807 && picNumber > 619 && picNumber < 700) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
				}

				// Because the test is "> 200", c2 ends in 1..200 (0 only for i = 0). The checks
				// for 99 and 199 still hit the last index of each block.
				c2 = i;
				while (c2 > 200) {
					c2 = c2 - 200;
				}
				
				if (c2 == 99) {
					i = i + 100;
				}
							
			}	// end for 1

			// Pass 2 draws the odd blocks: at i = 199 the index jumps to 299, so the loop
			// continues at 300. These atoms are drawn over those from pass 1.
			for (int i=100; i < 12200; i++) {

				if (vibration == 1) {
					vibrateX = (random.nextInt(100) - 50)/20d;
					vibrateY = (random.nextInt(100) - 50)/20d;
				}

				backgroundImageSurface.drawImage(atomSilicon, (int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);

				if (vibration == 1) {
					if (i == 605 && picNumber > 1 && picNumber < 50) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 605 && picNumber > 500 && picNumber < 600) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 705 && picNumber > 599 && picNumber < 700) {
						backgroundImageSurface.drawImage(atomLightRedUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 706 && picNumber > 500 && picNumber < 550) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 606 && picNumber > 549 && picNumber < 570) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 707 && picNumber > 569 && picNumber < 620) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
					if (i == 807 && picNumber > 619 && picNumber < 700) {
						backgroundImageSurface.drawImage(atomLightBlueUp,(int)((AtomCoords[i][0] + upperLeftCornerX + vibrateX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY + vibrateY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
					}
				}
				
				c2 = i;
				while (c2 > 200) {
					c2 = c2 - 200;
				}
				if (c2 == 199) {
					i = i + 100;
				}
							
			}	// end for 2
			
			upperLeftCornerXold = upperLeftCornerX;
			upperLeftCornerYold = upperLeftCornerY;
			exFieldStrengthOld = exFieldStrength;
			polarityOld = polarity;

		}	// end if
		
		bufferImageSurface.drawImage(backgroundImage, 0, 0, sceneWidth, sceneHeight, this);

		// now do the refreshing of the impurities and electrons in the scene

		if (vibration == 0) {

			for (int i=0; i < 12200; i++) {

				// Only atoms whose top-left corner lies inside the panel are drawn. The counters
				// below still advance for every atom.
				if ((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d >= 0 && (AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d <= sceneWidth) {
					if ((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d >= 0 && (AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d <= sceneHeight) {

						if (AtomType[i] == 1) {

							if (AtomIsUp[i] == 1) {
								bufferImageSurface.drawImage(atomDarkRedUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
							}
							else {
								bufferImageSurface.drawImage(atomDarkRedDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
							}

						}

						if (AtomType[i] == 2) {

							if (AtomIsUp[i] == 1) {
								bufferImageSurface.drawImage(atomDarkBlueUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
							}
							else {
								bufferImageSurface.drawImage(atomDarkBlueDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
							}

						}

						if (AtomElectron[i] == 2) {

							if (AtomType[i] == 2) {

								if (AtomIsUp[i] == 1) {
									bufferImageSurface.drawImage(atomGreyUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}
								else {
									bufferImageSurface.drawImage(atomGreyDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}

							}
							else {

								if (AtomIsUp[i] == 1) {
									bufferImageSurface.drawImage(atomLightRedUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}
								else {
									bufferImageSurface.drawImage(atomLightRedDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}

							}

						}

						if (AtomElectron[i] == 1) {

							if (AtomType[i] == 1) {

								if (AtomIsUp[i] == 1) {
									bufferImageSurface.drawImage(atomGoldUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}
								else {
									bufferImageSurface.drawImage(atomGoldDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}

							}
							else {

								if (AtomIsUp[i] == 1) {
									bufferImageSurface.drawImage(atomLightBlueUp, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}
								else {
									bufferImageSurface.drawImage(atomLightBlueDown, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d), (int)(0.6d * crystalSize), (int)(0.6d * crystalSize), this);
								}

							}

						}	// end if
						
						if (AtomMoveNow[i] < 0) {
							// The marker is three atoms wide and shifted 0.75 atom sizes up and
							// left: 36 pixels shifted by 9 at crystalSize 20.
							bufferImageSurface.drawImage(recombination, (int)((AtomCoords[i][0] + upperLeftCornerX) * crystalSize / 100d-0.6d*crystalSize*0.75), (int)((AtomCoords[i][1] + upperLeftCornerY) * crystalSize / 100d-0.6d*crystalSize*0.75), (int)(0.6d * crystalSize*3d), (int)(0.6d * crystalSize*3d), this);
						}
						
					}
				}

				// This runs only when vibration is 0, so in vibration mode waits and
				// recombinations never progress.
				if (AtomMoveNow[i] > 0) {
					AtomMoveNow[i]--;
				}

				// A negative count rises by one per frame until it reaches -1, and the removal loop
				// then removes the charge. With recombinationTime 5, a pair set to -5 is removed four
				// frames later. A value of 1 removes the pair in the same step. At 100 or more the
				// count never rises, so recombining pairs stay in place.
				if (AtomMoveNow[i] < 0 && recombinationTime < 100) {
					AtomMoveNow[i]++;
				}
				
				if (i < 100) {
					
					if (electronInjectUpperHalf[i][0] > 0) {
						
						bufferImageSurface.setColor(new Color(100, 100, 217));
					
						if (electronInjectUpperHalf[i][1] == 1) {
						
							// sin(pi/3) * 100 is about 86.6 base units per column. At crystalSize
							// 20, column 0 gives (int)8.66 - 5 = 3.
							polyX[0] = (int)(((i + 0.5d) * Math.sin(1.0471975666666666) * 50d * 2d) * crystalSize / 100d) - 5;
							polyX[1] = polyX[0] + 10;
							polyX[2] = polyX[0] + 20;
							polyY[0] = (int)(upperLeftCornerY * crystalSize / 100d);
							polyY[1] = (int)(200d * crystalSize / 100d + upperLeftCornerY * crystalSize / 100d);
							polyY[2] = (int)(upperLeftCornerY * crystalSize / 100d);
						}
						else {

							polyX[0] = (int)(((i + 0.5d) * Math.sin(1.0471975666666666) * 50d * 2d) * crystalSize / 100d) - 5;
							polyX[1] = polyX[0] + 10;
							polyX[2] = polyX[0] + 20;
							polyY[0] = (int)(200d * crystalSize / 100d + upperLeftCornerY * crystalSize / 100d);
							polyY[1] = (int)(upperLeftCornerY * crystalSize / 100d);
							polyY[2] = (int)(200d * crystalSize / 100d + upperLeftCornerY * crystalSize / 100d);						
						}
						
						bufferImageSurface.fillPolygon(polyX, polyY, 3);
						
						electronInjectUpperHalf[i][0]--;
						
					}	// end if	
					
					if (electronInjectLowerHalf[i][0] > 0) {
						
						bufferImageSurface.setColor(new Color(100, 100, 217));
					
						if (electronInjectLowerHalf[i][1] == 1) {
						
							polyX[0] = (int)(((i + 0.5d) * Math.sin(1.0471975666666666) * 50d * 2d) * crystalSize / 100d) - 5;
							polyX[1] = polyX[0] + 10;
							polyX[2] = polyX[0] + 20;
							polyY[0] = (int)((4750d + upperLeftCornerY) * crystalSize / 100d);
							polyY[1] = (int)((4950d + upperLeftCornerY) * crystalSize / 100d);
							polyY[2] = (int)((4750d + upperLeftCornerY) * crystalSize / 100d);
						}
						else {

							polyX[0] = (int)(((i + 0.5d) * Math.sin(1.0471975666666666) * 50d * 2d) * crystalSize / 100d) - 5;
							polyX[1] = polyX[0] + 10;
							polyX[2] = polyX[0] + 20;
							polyY[0] = (int)((4950d + upperLeftCornerY) * crystalSize / 100d);
							polyY[1] = (int)((4750d + upperLeftCornerY) * crystalSize / 100d);
							polyY[2] = (int)((4950d + upperLeftCornerY) * crystalSize / 100d);						
						}
						
						bufferImageSurface.fillPolygon(polyX, polyY, 3);
						
						electronInjectLowerHalf[i][0]--;
						
					}	// end if	
					
				}	// end if
				
			}	// end for

		}	// end if

		// draw the zone charge text and lines

		if (showStats) {

			bufferImageSurface.setColor(new Color(0, 150, 0));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[0] + chargeSumZones[0]), 30, (int)((550d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[1] + chargeSumZones[1]), 30, (int)((1112.5d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[2] + chargeSumZones[2]), 30, (int)((1675.5d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[3] + chargeSumZones[3]), 30, (int)((2237.5d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[4] + chargeSumZones[4]), 30, (int)((2800d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[5] + chargeSumZones[5]), 30, (int)((3362.5d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[6] + chargeSumZones[6]), 30, (int)((3925d + upperLeftCornerY) * crystalSize / 100d));
			bufferImageSurface.drawString("Charge = " + new DecimalFormat("#").format(impuritySumZones[7] + chargeSumZones[7]), 30, (int)((4425d + upperLeftCornerY) * crystalSize / 100d));

			bufferImageSurface.drawLine(0, (int)((750d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((750d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((1312.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((1312.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((1875.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((1875.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((2437.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((2437.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((3000d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((3000d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((3562.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((3562.5d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));
			bufferImageSurface.drawLine(0, (int)((4125d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize), sceneWidth, (int)((4125d + upperLeftCornerY) * crystalSize / 100d + 0.3d * crystalSize));

		}	// end if

		// here the electrons and holes are moved (physical calculations) and the new places are stored for the next frame

		if (isRunning) {

			for (int i=0; i < chargeNumber; i++) {

				// Before this loop, chargePlacesNew[j][0] equals chargePlaces[j] for every charge,
				// because the last loop copies it back each step. A charge that does not move therefore
				// still holds its own spot in chargePlacesNew.
				c2 = chargePlaces[i];

				if (AtomElectron[c2] == 0) {
					continue;
				}

				if (AtomMoveNow[c2] == 0) {

					ce1 = 0;	// x component of the summed force
					ce2 = 0;	// y component of the summed force (positive is upwards)

					if (blockRecombination[c2] == 0) {	// prohibit particles from attracting each other if one is just recombination-blocked!

						// electric force-vector 1 - forces from the impurities

						for (int ii=0; ii < impurityNumber; ii++) {

							c3 = impurityPlaces[ii];

							if (c3 != c2) {

								// distance is in base lattice units, so at a distance of 100 relativeForce
								// is 1e-4.
								distance = Math.sqrt(Math.pow(AtomCoords[c2][0] - AtomCoords[c3][0], 2) + Math.pow(AtomCoords[c2][1] - AtomCoords[c3][1], 2));
								relativeForce = 1 / Math.pow(distance, 2);	// this is the relative force

								if ((AtomType[c3] == 2 && AtomElectron[c2] == 1) || (AtomType[c3] == 1 && AtomElectron[c2] == 2)) {	// pushes the charge away from the impurity

									ce1 = ce1 + relativeForce * (AtomCoords[c2][0] - AtomCoords[c3][0]) / distance;
									// The y difference is taken in reverse (c3 - c2) because
									// screen y grows downward while the summed force counts up as
									// positive.
									ce2 = ce2 + relativeForce * (AtomCoords[c3][1] - AtomCoords[c2][1]) / distance;

								}	// end if

								// Since && binds tighter than ||, this pulls when an impurity site
								// holds a hole and the charge is an electron, or when the impurity
								// type equals the charge state. A type-2 site holding a hole both
								// pushes an electron (above) and pulls it by the same amount,
								// so its net effect is zero.
								if (AtomElectron[c3] == 2 && AtomElectron[c2] == 1 || AtomType[c3] == AtomElectron[c2]) {	// pulls the charge toward the impurity

									// Within 800 base units, the pull of a matching impurity drops
									// to 5% of the inverse-square value.
									if (AtomType[c3] == AtomElectron[c2] && distance < 800) {
										relativeForce = relativeForce * 0.05;
									}

									ce1 = ce1 - relativeForce * (AtomCoords[c2][0] - AtomCoords[c3][0]) / distance;
									ce2 = ce2 - relativeForce * (AtomCoords[c3][1] - AtomCoords[c2][1]) / distance;

								}	// end if

							}	// end if

						}	// end for

						// electric force-vector 2 - get force from repulsion of similar particles and attraction of dissimilar particles and possible recombination actions

						for (int ii=0; ii < chargeNumber; ii++) {

							c3 = chargePlaces[ii];

							if (c3 != c2) {

								distance = Math.sqrt(Math.pow(AtomCoords[c2][0] - AtomCoords[c3][0], 2) + Math.pow(AtomCoords[c2][1] - AtomCoords[c3][1], 2));
								relativeForce = 1 / Math.pow(distance, 2);

								// Recombination needs opposite charges closer than 51 units,
								// neither blocked and neither waiting. Both are then marked with
								// -recombinationTime.
								if (distance < 51 && (AtomElectron[c2] == 2 && AtomElectron[c3] == 1 || AtomElectron[c2] == 1 && AtomElectron[c3] == 2)) {	// recombination here

									if (blockRecombination[c2] == 0 && blockRecombination[c3] == 0) {

										if (AtomMoveNow[c2] == 0 && AtomMoveNow[c3] == 0) {
											AtomMoveNow[c2] = -1 * recombinationTime;
											AtomMoveNow[c3] = -1 * recombinationTime;
											// After the break the force sum is incomplete, but it
											// is never used because AtomMoveNow[c2] is no longer
											// 0.
											break;
										}

									}

								}

								if (AtomElectron[c3] == AtomElectron[c2]) {	// particles repel each other

									ce1 = ce1 + relativeForce * (AtomCoords[c2][0] - AtomCoords[c3][0]) / distance;
									ce2 = ce2 + relativeForce * (AtomCoords[c3][1] - AtomCoords[c2][1]) / distance;

								}	// end if

								if (AtomElectron[c3] == 1 && AtomElectron[c2] == 2 || AtomElectron[c3] == 2 && AtomElectron[c2] == 1) {	// particles attract each other

									ce1 = ce1 - relativeForce * (AtomCoords[c2][0] - AtomCoords[c3][0]) / distance;
									ce2 = ce2 - relativeForce * (AtomCoords[c3][1] - AtomCoords[c2][1]) / distance;

								}	// end if

							}	// end if

						}	// end for

					}	// end blockRecombination

					// add the temperature component

					ce1 = ce1 + (random.nextInt(100) - 50) * crystalTemperature * 10d / 250000000d;
					ce2 = ce2 + (random.nextInt(100) - 50) * crystalTemperature * 10d / 250000000d;

					// add the external electric field component

					if (AtomElectron[c2] == 1) {
						// With exFieldStrength 100 and polarity 1, an electron gets -1e-5
						// (downward) and a hole gets +1e-5. Polarity -1 reverses both.
						ce2 = ce2 - polarity * exFieldStrength / 10000000d;
					}
					else {
						ce2 = ce2 + polarity * exFieldStrength / 10000000d;
					}

					// This is checked again because the recombination test above can set
					// AtomMoveNow[c2] negative partway through the force sum. Such a charge must
					// not move.
					if (AtomMoveNow[c2] == 0) {
						
						// atan2 returns values in -pi..pi. The limits below are pi/6, 5*pi/6 and
						// pi/2, and each split the circle into three 120-degree sectors.
						forceAngle = Math.atan2(ce2, ce1); // this is the angle of the summed forces
						c3 = -1;
						
						// each lattice orientation has three neighbours the charge can move to

						if (directionState[c2] == 0) {
							
							if (forceAngle > 0.523598783333 && forceAngle < 2.61799391667) {
								c3 = c2 - 100;
							}
							else if (forceAngle >= 2.61799391667 || forceAngle < -1.57079635) {
								c3 = c2 + 99;
							}
							else {
								c3 = c2 + 100;
							}
							
						}	
	
						if (directionState[c2] == 1) {
							
							if (forceAngle < -0.523598783333 && forceAngle > -2.61799391667) {
								c3 = c2 + 100;
							}
							else if (forceAngle <= -2.61799391667 || forceAngle > 1.57079635) {
								c3 = c2 - 100;
							}
							else {
								c3 = c2 - 99;
							}
							
						}

						if (directionState[c2] == 2) {
							
							if (forceAngle > 0.523598783333 && forceAngle < 2.61799391667) {
								c3= c2-100;
							}
							else if (forceAngle >= 2.61799391667 || forceAngle < -1.57079635) {
								c3 = c2 + 100;
							}
							else {
								c3 = c2 + 101;
							}
						}

						if (directionState[c2] == 3) {
							
							if (forceAngle < -0.523598783333 && forceAngle > -2.61799391667) {
								c3 = c2 + 100;
							}
							else if (forceAngle <= -2.61799391667 || forceAngle > 1.57079635) {
								c3 = c2 - 101;
							}
							else {
								c3 = c2 - 100;
							}
							
						}
					
						// The neighbour offset can leave 0..12199 at the top and bottom rows, and
						// such steps are dropped.
						if (c3 < 12200 && c3 > -1) {
						
							if (Math.abs(AtomCoords[c3][0] - AtomCoords[c2][0]) < 200) {		// don't allow electrons to jump over the edge of the structure
	
								c7 = -1;
	
								// This step is refused if any charge already claims c3 in
								// chargePlacesNew, whether it moved there this frame or still sits
								// there. The same pass finds this charge's own slot j, so no two
								// charges ever share an atom.
								for (int j=0; j < chargeNumber; j++) {
	
									if (chargePlacesNew[j][0] == c3) {	// then we will not move into that place
	
										c7 = -1;
										break;
	
									}	// end if
	
									if (chargePlaces[j] == c2) {
	
										c7 = j;
										// this iterator contains the index of the charge itself to move
	
									}	// end if
	
								}	// end for
	
								// Only chargePlacesNew is written here. AtomElectron and
								// chargePlaces are updated after all charges have chosen.
								if (c7 > -1) {	// we are only writing new locations, not into c2 yet
	
									if (AtomElectron[c2] == 1) {
										// The new wait is stored on the target atom, so the
										// counter travels with the charge. nextInt needs a bound
										// of at least 1, so both mobility values must be 1 or
										// more. A draw of 0 lets the charge move again next frame.
										AtomMoveNow[c3] = random.nextInt(electronMobility);
									}
	
									else {
										AtomMoveNow[c3] = random.nextInt(holeMobility);
									}
	
									chargePlacesNew[c7][0] = c3;
									chargePlacesNew[c7][1] = AtomElectron[c2];
	
									// AtomElectron is updated from chargePlacesNew in the loops below
	
								}	// end if
								
							}	// end if
							
						}	// end if
						
					}	// end if

				}	// end if

			}	// end for

			// creationChance is a percentage per frame: 0 never creates a pair and 100 or more
			// creates one every frame.
			c3=random.nextInt(100);

			if (c3 < creationChance) {

				// c2 stays below 12098, so c2 + 102 is at most 12199 and within the arrays.
				c2 = random.nextInt(12098);
				c3 = c2 + 102;

				// If the partner at +102 lies more than 200 units away horizontally, +98 is used
				// instead.
				if (Math.abs(AtomCoords[c2][0] - AtomCoords[c3][0]) > 200) {	// if the second ion is on the other side, we need to readjust
					c3 = c2 + 98;
				}

				c7 = 0; // stays 0 if both places are free

				for (int j=0; j < chargeNumber; j++) {

					if (chargePlacesNew[j][0] == c2 || chargePlacesNew[j][0] == c3) {

						c7 = -1;
						
						break;
						
					}	// end if

				}	// end for

				if (c7 == 0) {	// an electron and a hole are always created together

					// The new pair is appended at the last two slots. Its 20-step block keeps it
					// from feeling charges or impurities, or from recombining, until the block
					// runs out. Field-injected pairs below start with 0 instead.
					chargeNumber = chargeNumber + 2;
					electronNumber = electronNumber + 1;
					holeNumber = holeNumber + 1;
					chargePlacesNew[chargeNumber - 1][0] = c2;
					chargePlacesNew[chargeNumber - 1][1] = 1;
					// the third value contains recombination block info
					chargePlacesNew[chargeNumber - 1][2] = 20;
					chargePlacesNew[chargeNumber - 2][0] = c3;
					chargePlacesNew[chargeNumber - 2][1] = 2;
					// the third value contains recombination block info
					chargePlacesNew[chargeNumber - 2][2] = 20;

				}	// end if

			}	// end if

			// inject or remove charges at the top and bottom rows when an external field is applied

			if (exFieldStrength > 0) {

				// && binds tighter than ||. With polarity 1, injection needs a positive top zone
				// and a negative bottom zone. With polarity -1, it needs more than +1 on top and
				// less than -1 at the bottom.
				if (polarity == 1 && exFieldStrength > 0 && impuritySumZones[0]+chargeSumZones[0] > 0  && impuritySumZones[7]+chargeSumZones[7] < 0 || polarity == -1 && exFieldStrength > 0 && impuritySumZones[0]+chargeSumZones[0] > 1 && impuritySumZones[7]+chargeSumZones[7] < -1) {

					c2 = random.nextInt(100);	// an atom in the top row
					c3 = 12200 - random.nextInt(100) - 1;	// an atom in the bottom row

					c7 = 0; // stays 0 if both places are free

					for (int j=0; j < chargeNumber; j++) {

						if (chargePlacesNew[j][0] == c2 || chargePlacesNew[j][0] == c3) {

							c7 = -1;

							break;

						}	// end if

					}	// end for

					if (c7 == 0) {	// an electron and a hole are always created together

						chargeNumber = chargeNumber + 2;
						electronNumber = electronNumber + 1;
						chargePlacesNew[chargeNumber - 1][0] = c2;
						chargePlacesNew[chargeNumber - 1][1] = 1;
						// the third value contains recombination block info
						chargePlacesNew[chargeNumber - 1][2] = 0;
						electronInjectUpperHalf[c2][0] = 30; // the injection marker is shown for 30 frames
						electronInjectUpperHalf[c2][1] = 1;
						
						holeNumber = holeNumber + 1;
						chargePlacesNew[chargeNumber - 2][0] = c3;
						chargePlacesNew[chargeNumber - 2][1] = 2;
						// the third value contains recombination block info
						chargePlacesNew[chargeNumber - 2][2] = 0;
						// Converts a bottom-row index to its column: c3 = 12150 gives 99 - 49 =
						// 50, the same as 12150 - 12100.
						electronInjectLowerHalf[99-(12200-c3-1)][0] = 30; // the injection marker is shown for 30 frames
						electronInjectLowerHalf[99-(12200-c3-1)][1] = 1;
						
					}	// end if

				}	// end if
				
				// ce1 and ce2 hold atom indices here, with -1 meaning none found yet. Only the
				// first free, unblocked electron in the top row and the first such hole above
				// index 12100 are taken.
				if (polarity == -1 && exFieldStrength > 0 && impuritySumZones[0]+chargeSumZones[0] < 0 && impuritySumZones[7]+chargeSumZones[7] > 0) {
										
					ce1 = -1;	// electron
					ce2 = -1;	// hole
					
					for (int j=0; j < chargeNumber; j++) {
						
						if (chargePlacesNew[j][0] < 100 && ce1 == -1 && AtomMoveNow[chargePlacesNew[j][0]] == 0 && AtomElectron[chargePlacesNew[j][0]] == 1 && blockRecombination[chargePlacesNew[j][0]] == 0) {
							ce1 = chargePlacesNew[j][0];
						}
						
						if (chargePlacesNew[j][0] > 12100 && ce2 == -1 && AtomMoveNow[chargePlacesNew[j][0]] == 0 && AtomElectron[chargePlacesNew[j][0]] == 2 && blockRecombination[chargePlacesNew[j][0]] == 0 ) {
							ce2 = chargePlacesNew[j][0];
						}
												
					}	// end for
					
					if (ce2 != -1 && ce1 != -1) {
						
						// an electron in the top row and a hole in the bottom row leave the crystal
						
						AtomMoveNow[(int)ce2] = -1*recombinationTime;
						AtomMoveNow[(int)ce1] = -1;	// removed in this same step
						
						// A marker with 0 in its second slot is drawn as an inverted triangle to
						// show a charge leaving.
						electronInjectUpperHalf[(int)ce1][0] = 30;
						electronInjectUpperHalf[(int)ce1][1] = 0;
						
						electronInjectLowerHalf[99-(12200-(int)ce2-1)][0] = 30;
						electronInjectLowerHalf[99-(12200-(int)ce2-1)][1] = 0;
						
					}	// end if
					
				}	// end if

			}	// end if

			// Old places must be cleared before the last loop writes the new ones. In the other order,
			// a charge that moved into a spot another charge just left would be wiped out.
			for (int j=0; j < chargeNumber; j++) {

				AtomElectron[chargePlaces[j]] = 0;
				blockRecombination[chargePlaces[j]] = 0;

			}	// end for
			
			// A finished charge is replaced by the last entry and j is stepped back, so the moved
			// entry is also checked. chargePlaces is rebuilt afterwards in the last loop, so it needs
			// no swap.
			for (int j=0; j < chargeNumber; j++) {

				if (AtomMoveNow[chargePlacesNew[j][0]] == -1) {	// when it's recombination time - then let go, disappear, both hole and electron, and move on...

					AtomMoveNow[chargePlacesNew[j][0]] = 0;

					if (chargePlacesNew[j][1] == 1) {
						electronNumber = electronNumber - 1;
					}
					else {
						holeNumber  = holeNumber - 1;
					}

					chargePlacesNew[j][0] = chargePlacesNew[chargeNumber - 1][0];
					chargePlacesNew[j][1] = chargePlacesNew[chargeNumber - 1][1];
					chargePlacesNew[j][2] = chargePlacesNew[chargeNumber - 1][2];
					
					chargeNumber = chargeNumber - 1;
					j = j - 1;

				}	// end if

			}	// end for

			for (int j=0; j < 8; j++) {	// reset the zone charges
				
				chargeSumZones[j] = 0;
				
			}	// end for
						
			for (int j=0; j < chargeNumber; j++) {

				chargePlaces[j] = chargePlacesNew[j][0];
				
				if (chargePlacesNew[j][1] == 1){
					
					// Zone 0 covers indices 0-1599, zones 1-6 cover 1500 indices each, and zone 7
					// covers 10600-12199. An electron counts -1 and a hole (below) counts +1.
					if (chargePlacesNew[j][0] < 1600) {
						chargeSumZones[0]--;
					}

					if (chargePlacesNew[j][0] >= 1600 && chargePlacesNew[j][0] < 3100) {
						chargeSumZones[1]--;
					}

					if (chargePlacesNew[j][0] >= 3100 && chargePlacesNew[j][0] < 4600) {
						chargeSumZones[2]--;
					}

					if (chargePlacesNew[j][0] >= 4600 && chargePlacesNew[j][0] < 6100) {
						chargeSumZones[3]--;
					}

					if (chargePlacesNew[j][0] >= 6100 && chargePlacesNew[j][0] < 7600) {
						chargeSumZones[4]--;
					}

					if (chargePlacesNew[j][0] >= 7600 && chargePlacesNew[j][0] < 9100) {
						chargeSumZones[5]--;
					}

					if (chargePlacesNew[j][0] >= 9100 && chargePlacesNew[j][0] < 10600) {
						chargeSumZones[6]--;
					}

					if (chargePlacesNew[j][0] >= 10600) {
						chargeSumZones[7]--;
					}
					
				}
				
				if (chargePlacesNew[j][1] == 2){
										
					if (chargePlacesNew[j][0] < 1600) {
						chargeSumZones[0]++;
					}

					if (chargePlacesNew[j][0] >= 1600 && chargePlacesNew[j][0] < 3100) {
						chargeSumZones[1]++;
					}

					if (chargePlacesNew[j][0] >= 3100 && chargePlacesNew[j][0] < 4600) {
						chargeSumZones[2]++;
					}

					if (chargePlacesNew[j][0] >= 4600 && chargePlacesNew[j][0] < 6100) {
						chargeSumZones[3]++;
					}

					if (chargePlacesNew[j][0] >= 6100 && chargePlacesNew[j][0] < 7600) {
						chargeSumZones[4]++;
					}

					if (chargePlacesNew[j][0] >= 7600 && chargePlacesNew[j][0] < 9100) {
						chargeSumZones[5]++;
					}

					if (chargePlacesNew[j][0] >= 9100 && chargePlacesNew[j][0] < 10600) {
						chargeSumZones[6]++;
					}

					if (chargePlacesNew[j][0] >= 10600) {
						chargeSumZones[7]++;
					}
										
				}

				// Charge states are written only at the new places, after the loop above has cleared
				// the old ones.
				AtomElectron[chargePlacesNew[j][0]] = chargePlacesNew[j][1];

				// count down the recombination block
				if (chargePlacesNew[j][2] > 0) {
					// This is decremented before being stored, so a new pair with 20 is stored as
					// 19 in its first step and is free to recombine after 20 steps.
					chargePlacesNew[j][2]--;
				}
				
				blockRecombination[chargePlacesNew[j][0]] = chargePlacesNew[j][2];

			}	// end for

		}	// end if

		bufferImageSurface.setColor(new Color(0, 0, 0));
		bufferImageSurface.drawRect(0, 0, sceneWidth - 1, sceneHeight - 1);

		g2d.drawImage(bufferImage, 0, 0, this);
		g2d.setComposite(composite);
	
		if (savePics == 1) {
			picNumber++;
			// The first saved frame is picsequence/drawing-0001.png. If the write fails, the error
			// is only printed and the counter still advances.
			picName = "picsequence/drawing-" + new DecimalFormat("0000").format(picNumber) + ".png";	
			try {
				ImageIO.write(bufferImage, "PNG", new File(picName));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// crystalSizeOld is updated here, outside the redraw block, so a change of scale triggers
		// exactly one background redraw.
		crystalSizeOld = crystalSize;
		
	}	// end

}	// end ScenePainter
