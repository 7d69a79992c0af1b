/*
 * Runs a fixed 240x320 full-screen game loop. paint picks the current screen by screenState and
 * draws it. It then draws at most one overlay chosen by subState on top: a text page, a portrait
 * dialogue, scrolling credits, a choice menu or a titled popup. It ends every frame with
 * Draw.flush. keyPressed maps number keys onto direction and fire codes, lets an open overlay
 * swallow the key, and otherwise routes it by screenState to Stage, GameState or local handlers.
 * setScreen is the shared way to switch screens: it records prevScreenState and zeroes
 * stepCounter, which each screen reuses as its own frame counter or cursor. The static show*
 * methods fill overlay state and set subState, and paint and keyPressed then advance the overlay
 * and close it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static and read or written from Stage and GameState through package
 * access; instance holds the canvas made by the constructor.
 */
public final class GameCanvas extends Canvas {
	static boolean busy = false;
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Used as the line pitch for menus, text pages and the credits skip label.
	 */
	public static int fontHeight = smallFont.getHeight();
	/**
	 * A fixed per-glyph width in pixels used to center and wrap text, not measured from the font.
	 */
	public static int charWidth = 19;
	/**
	 * Negative states are the startup, promo and exit screens; showNotify only pauses positive
	 * states. prevScreenState is the screen that the last setScreen call replaced.
	 */
	static byte screenState = -5, prevScreenState = -5;
	/**
	 * stepCounter means something different on each screen: a frame count on transitions, the
	 * highlighted item on the main menu (2), and the story entry on 115. tick grows once per paint
	 * and drives every blink and bob.
	 */
	static int stepCounter = 0, tick = 0;
	private static boolean ready = false;
	
	private GameState sceneView; static GameCanvas instance; private PayPoint payPoint;
	private static Graphics graphics; private static boolean pendingExit = false;
	/**
	 * keyHeld is set for any key that reaches the screen switch and cleared by any release.
	 * softKeyHeld is set only for the fire code -5.
	 */
	static boolean keyHeld;
	public static boolean softKeyHeld = false;
	/**
	 * Armed to 10 on the last intro frame. The title menu counts it down and calls
	 * Config.changeState(1) when it reaches 1.
	 */
	private static int transitionTimer;
	/**
	 * The value scrollOffset started from, so scrollTarget - scrollOffset is the number of intro
	 * frames already played.
	 */
	private int scrollTarget;
	
	private static int scrollOffset;
	/**
	 * Parallel arrays of 100 entries, allocated in paintIntro when the intro reaches step 11.
	 */
	private static int[] particleX, particleY, particleType, particleDx, particleDy; 
	/**
	 * Maps a main-menu position to a row of the label image. The second row swaps the first two
	 * entries and is used when a save exists.
	 */
	private static boolean particlesActive; private byte[][] menuLabelRows = {{0, 1, 2, 3, 4, 6, 7}, {1, 0, 2, 3, 4, 6, 7}};
	/**
	 * shakeOffset is set to +10 or -10 on a menu move and decays by one per frame. progress counts
	 * frames on the current story entry and is drawn as a bar 2 px wide per frame.
	 */
	private static int shakeOffset = 0; static String[] storyNames, storyTexts; private byte progress;
	/**
	 * loadingTick is reset by setScreen, so each entry to a loading screen picks a fresh tip and a
	 * fresh animation variant.
	 */
	static String[] loadingTips; private String currentTip; private static int loadingTick, loadingVariant;
	/**
	 * tileSize is the column width of the wipe on screen 13; doubled, it gives the 30 px grid cell
	 * of the dissolve on screen 14.
	 */
	static int spentAmount = 0; private static byte tileSize = 15;
	/**
	 * slideLeftStep and slideRightStep run from 0 to 5 for screens 22 and 20. When either finishes
	 * it zeroes the other so the opposite slide can start fresh.
	 */
	private static byte transitionStep; private static int slideLeftStep = 0, slideRightStep = 0;
	/**
	 * 0 means no overlay. 1 is a text page, 2 a portrait dialogue, 3 credits, 4 a choice menu and
	 * 6 a popup. 5 is set by enterShop; paint draws nothing for it while keyPressed still swallows
	 * every key.
	 */
	static byte subState;
	static short hintStep;
	/**
	 * dialogHeight grows from 11 toward 100 while the popup opens.
	 */
	private static int dialogHeight, dialogIcon; private static String titleText;
	/**
	 * textPage indexes slideOffsets: the page slides in from +120 to 0, holds at index 3 until a
	 * key is pressed, then slides out to -240. Each dialogLines entry holds the two char arrays
	 * filled by Stage.parseText.
	 */
	private static byte textPage; private static char[][][] dialogLines; private int[] slideOffsets = {120, 60, 30, 0, -30, -60, -120, -240};
	/**
	 * textScroll counts frames, and each frame lifts the credit lines by 2 px. textScrollMax is
	 * set in showCredits.
	 */
	private static int textScroll, textScrollMax; private static String[] creditLines; private static boolean skipAvailable;
	/**
	 * Together these give a dialogue page of 2 x 12 = 24 characters.
	 */
	private static byte charsPerLine = 12, linesPerPage = 2; private static char[][] dialogChars = new char[2][];
	/**
	 * dialogStart is the first character of the current page. dialogPos is how many characters are
	 * revealed, growing by one per frame.
	 */
	private static int dialogStart, dialogPos, portraitId, portraitSide, portraitFrame; private static String speakerName;
	/**
	 * menuSelection becomes -1 only when a cancellable menu is cancelled with -7.
	 */
	private static boolean advanceRequested; static int menuSelection; private static String choiceTitle; private static String[] choices; private static boolean choiceCancellable;
	/**
	 * savedState is the screen to restore when pause ends. Each touch zone is {x, y, width,
	 * height}, and its index picks the key code in pointerPressed.
	 */
	private byte savedState; private int[][] touchZones = {{123, 7, 42, 15}, {19, 8, 50, 14}, {0, 270, 50, 50}, {190, 270, 50, 50}, {100, 280, 40, 40}};

	/**
	 * instance is assigned before GameState, Sound and PayPoint are built, so anything their
	 * constructors do already sees this canvas.
	 */
	public GameCanvas() {
		FrameRenderer.init();
		setFullScreenMode(true);
		GameCanvas.instance = this;
		this.sceneView = new GameState(); new Sound(); this.payPoint = new PayPoint();
	}

	protected final void paint(Graphics gfx) {
		// Stored so the private helpers can draw through the same Graphics; the clip is reset to
		// the full screen each frame.
		graphics = gfx;
		gfx.setClip(0, 0, 240, 320);
		graphics.setFont(smallFont);
		// Example: tick / 3 % 3 yields 0,0,0,1,1,1,2,2,2, a bob of up to 2 px that changes every
		// third frame.
		++tick;
		GameState.beginFrame();
		switch (screenState) {
		case -52: FrameRenderer.paintPromo(gfx); break;
		case -51: FrameRenderer.paintExitPromo(gfx); break;
		case -50: FrameRenderer.paintExitConfirm(gfx); break;
		case -5: FrameRenderer.paintSplash(gfx); break;
		case -4: updateFade(graphics, -4); break;
		case -3: updateFade(graphics, -3); break;
		// The three bobbing sprites use tick, tick + 1 and tick + 2, so their bobs are out of
		// phase.
		case -2: clearScreen(graphics, 0);
			Draw.drawImage(8, 6, Config.viewX + 120, Config.viewY + 160, (byte)3, (byte)0, 50);
			Draw.drawImage(8, 8, Config.viewX + 150, Config.viewY + 95 + tick / 3 % 3, (byte)0, (byte)0, 50);
			Draw.drawImage(8, 7, Config.viewX + 165, Config.viewY + 75 + (tick + 1) / 3 % 3, (byte)0, (byte)0, 50);
			Draw.drawActor(10, 21, GameData.spriteSets[21], GameData.spriteFrames[21], Config.viewX + 103, Config.viewY + (tick + 2) / 3 % 3 + 150, 0, false, (byte)2, 50);
			Draw.drawImageRegion(8, 9, Config.viewX + 5, Config.viewY + 320 - 5, 0, 0, 20, 18, (byte)2, (byte)0, 50);
			Draw.drawImageRegion(8, 9, Config.viewX + 240 - 5, Config.viewY + 320 - 5, 20, 0, 20, 18, (byte)8, (byte)0, 50); break;
		// States -1 and 1 paint the same loading screen.
		case -1: clearScreen(graphics, 0); paintLoading(Config.viewX, Config.viewY); break;
		case 1: clearScreen(graphics, 0); paintLoading(Config.viewX, Config.viewY); break;
		case 2: clearScreen(graphics, 0); paintIntro(); break;
		case 3: sceneView.draw(gfx); Stage.paintScreen3(); break;
		case 4: Stage.paintScreen4(); break;
		case 5: case 6: Stage.paintScreen5(); break;
		case 7: Stage.paintScreen7(); break;
		// Gameplay is the only screen whose paint also runs sceneView.update, so game logic
		// advances once per repaint.
		case 8: sceneView.update(); sceneView.draw(graphics); SpriteActor.updateActionTimer(); SpriteActor.updateFade(); break;
		// The second line alternates between two colours, switching on every third tick. Any key
		// on this screen calls switchMode(11, 2).
		case 9: clearScreen(graphics, 0); GameState.resetOffset(0, 0); Draw.drawString("\u6e38\u620f\u5931\u8d25", Config.viewX + 120, Config.viewY + 148 + 12, (byte)4, 0, 2); Draw.drawString("\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", Config.viewX + 120, Config.viewY + 320 - 30, (byte)4, tick % 3 == 0 ? 16777215 : 12301493, 2); break;
		// The pause screen draws straight to Graphics, and the overlay switch below is skipped for
		// it.
		case 10: graphics.setColor(0); graphics.fillRect(0, 0, 240, 320); graphics.setColor(tick % 3 == 0 ? 16711680 : 16777215); graphics.drawString("\u6682 \u505c", 120, 160, Graphics.TOP | Graphics.HCENTER); graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 180, Graphics.TOP | Graphics.HCENTER); break;
		// Screen 27 paints the intro and then falls through into the panel painting of 12.
		case 27: paintIntro(); case 12: Stage.paintScreen12(); break;
		// Column wipe. numTiles = 240 / 15 + 1 = 17 columns. A column not yet reached by
		// transitionStep is filled full width. A reached one becomes a bar 12 - 3 * (step - r)
		// wide that shifts right by 3 px per frame, so it is gone four frames after it starts.
		case 13: GameState.prepareTransition(); sceneView.draw(graphics); GameState.transitionActive = true;
			// r serves first as the column index and then as the done flag.
			byte numTiles = (byte) (240 / tileSize + 1); byte r;
			// The wipe runs while transitionStep <= 17 + 15 / 3 = 22. At 23 the step resets and
			// the screen moves on to 15.
			if (transitionStep <= numTiles + tileSize / 3) {
				for (r = 0; r < numTiles; ++r) {
					if (transitionStep >= r) Draw.fillRect(Config.viewX + 3 * (transitionStep - r) + r * tileSize, Config.viewY, Math.max(0, 12 - 3 * (transitionStep - r)), 320, true, (byte)0, 0, 20000);
					else Draw.fillRect(Config.viewX + r * tileSize, Config.viewY, tileSize, 320, true, (byte)0, 0, 20000);
				}
				++transitionStep; r = 0;
			} else { transitionStep = 0; r = 1; }
			if (r != 0) setScreen((byte) 15); break;
		// Dissolve on a 30 px grid of 11 rows by 9 columns. Each cell gets a centered square of
		// side 4 * stepCounter, so at step 8 the 32 px square covers its 30 px cell.
		case 14:
			GameState.transitionActive = true;
			if (stepCounter <= 8) {
				byte ts = (byte) (tileSize << 1);
				for (byte j = 0; j < 320 / ts + 1; ++j)
					for (byte i = 0; i < 240 / ts + 1; ++i)
						Draw.fillRect(Config.viewX + i * ts + ts / 2 - (stepCounter << 1), Config.viewY + j * ts + ts / 2 - (stepCounter << 1), stepCounter << 2, stepCounter << 2, true, (byte)0, 0, 20000);
			} else {
				// After the dissolve, the outcome flags pick the next screen. The increment at the
				// end of this case still runs after setScreen, so the next screen starts counting
				// at 1.
				Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 20000);
				if (GameState.gameCleared) { setScreen((byte) 16); }
				else if (GameState.playerDefeated) {
					// With autoRevive the hero revives at revivePoint even when lives is 0. Only
					// without it does zero lives lead to screen 9.
					if (Input.autoRevive) { GameState.revive(GameState.revivePoint); setScreen((byte) 23); this.sceneView.startLoad((byte) 8); }
					else if (Input.lives == 0) { setScreen((byte) 9); }
					else { setScreen((byte) 23); this.sceneView.startLoad((byte) 8); }
				} else { setScreen((byte) 1); this.sceneView.startLoad((byte) 6); }
			} ++stepCounter; break;
		// Resets the hero on the first frame and returns to gameplay after three frames, clearing
		// the transitionActive flag that screens 13 and 14 set.
		case 15:
			if (stepCounter == 0) GameState.hero.reset(); ++stepCounter;
			if (stepCounter >= 3) { setScreen((byte) 8); GameState.transitionActive = false; }
			sceneView.draw(graphics); break;
		// Shows four centered lines, the second carrying spentAmount. After 30 frames it calls
		// switchMode(5, 2).
		case 16: clearScreen(graphics, 0); Config.setView(0, 0); GameState.resetOffset(0, 0);
			String[] endMsg = {"\u606d\u559c\uff01\u6e38\u620f\u901a\u5173", "\u60a8\u5df2\u6d88\u8d39" + spentAmount + "\u5143", "\u611f\u8c22\u60a8\u5bf9\u6e38\u620f\u7684\u652f\u6301", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8\uff01"};
			for (int m = 0; m < endMsg.length; m++) Draw.drawString(endMsg[m], 120, 130 + m * 20, (byte)4, 0xffffff, 20);
			if (++stepCounter >= 30) GameState.current.switchMode((byte) 5, (byte) 2); break;
		case 17: clearScreen(graphics, 0); GameState.resetOffset(0, 0);
			Draw.drawString("\u6b63\u5728\u9000\u51fa\u6e38\u620f", Config.viewX + 50 + 70, Config.viewY + 148 + 12, (byte)4, 0xffffff, 2);
			if (++stepCounter > 10) GMIDlet.exitGame(); break;
		case 18: Stage.drawPanel(); Stage.drawPrompt("\u786e\u8ba4\u8fd4\u56de\u5417\uff1f"); break;
		// Four 80 px bands (4 x 80 = 320) slide right by 60 px per frame, each lower band trailing
		// by 60 px. A 480 px black fill follows the left edge of each band.
		case 20: for (int row = 0; row < 4; ++row) {
			Draw.drawImage(9, 9, Config.viewX - row * 60 + slideRightStep * 60, Config.viewY + row * 80, (byte)0, (byte)0, 10000);
			Draw.fillRect(Config.viewX - row * 60 + slideRightStep * 60 - 480, Config.viewY + row * 80, 480, 80, true, (byte)0, 0, 10000); }
			boolean closed = false;
			// On the fifth frame the counter passes 4. It is pinned at 5, slideLeftStep is zeroed,
			// and startLoad(7) is requested.
			if (++slideRightStep > 4) { slideRightStep = 5; slideLeftStep = 0; closed = true; }
			if (closed) this.sceneView.startLoad((byte) 7); break;
		// Mirror of screen 20: the panel is updated and painted, then the bands slide right off
		// it. After five frames control moves to panel screen 71 with Input mode 0.
		case 22: GameState.panel.update();
			GameState.panel.paint();
			for (int row = 0; row < 4; ++row) {
				Draw.drawImage(9, 9, Config.viewX - 120 + row * 60 + slideLeftStep * 60, Config.viewY + row * 80, (byte)0, (byte)1, 10000);
				Draw.fillRect(Config.viewX - 120 + row * 60 + slideLeftStep * 60 + 120, Config.viewY + row * 80, 480 - row * 60, 80, true, (byte)0, 0, 10000); }
			boolean opened = false;
			if (++slideLeftStep > 4) { slideLeftStep = 5; slideRightStep = 0; opened = true; }
			if (opened) { setScreen((byte) 71); Input.setMode((byte)0); } break;
		case 24: case 99:
			this.payPoint.drawConfirm(Config.viewX, Config.viewY, 12000); break;
		// Each of these screens draws the world and then the Stage panel. Their keys are routed by
		// screenState in keyPressed.
		case 31: case 32: case 33: case 35: case 38: case 39: case 45: case 46: case 47: case 48:
		case 49: case 50: case 51: case 52: case 59: case 63: case 64: case 65: case 66: case 68:
		case 81: case 82: case 83: case 87: sceneView.draw(gfx); Stage.drawPanel(); break;
		case 43: case 77: Stage.drawPanel(); Stage.paintScreen43(); break;
		case 53: sceneView.draw(gfx); Stage.paintScreen53(); break;
		case 54: Stage.paintScreen54(); break;
		case 69: case 89: Stage.drawPanel(); Stage.paintScreen69(); break;
		case 71: GameState.panel.update(); GameState.panel.paint(); break;
		case 78: sceneView.draw(gfx); Stage.drawPanel(); Stage.paintScreen78(); break;
		case 79: case 80: sceneView.draw(gfx); Stage.paintScreen79(); break;
		case 84: GameState.drawOverlay(); break;
		case 85: sceneView.draw(gfx); Stage.drawPanel(); Stage.paintScreen85(); break;
		case 86: sceneView.draw(gfx); Stage.paintScreen86(); break;
		case 88: paintIntro(); Stage.drawPrompt("\u9000\u51fa\u6e38\u620f\uff1f"); break;
		// Any key here goes to the main menu, screen 2.
		case 100: Draw.drawImage(8, 0, Config.viewX, Config.viewY, (byte)0, (byte)0, 0); break;
		// Story carousel. stepCounter picks the entry and image stepCounter + 3. The text wraps at
		// 10 characters per line. The side arrows jitter 1 px every two ticks.
		case 115: clearScreen(graphics, 0);
			Draw.drawImage(7, stepCounter + 3, Config.viewX + 32, Config.viewY + 30, (byte)0, (byte)0, 1);
			Draw.drawString(storyNames[stepCounter], Config.viewX + 120, Config.viewY + 90, (byte)3, 16777215, 1);
			String[] storyLines = wrapText(storyTexts[stepCounter], 10);
			for (int s = 0; s < storyLines.length; s++) Draw.drawString(storyLines[s], Config.viewX + 120, Config.viewY + 110 + s * 20, (byte)3, 16777215, 1);
			Draw.drawImage(7, 2, Config.viewX + 40, Config.viewY + 165 + 30 + 10, (byte)0, (byte)0, 1);
			Draw.drawImage(7, 1, Config.viewX + 67, Config.viewY + 255, (byte)0, (byte)0, 1);
			Draw.fillRect(Config.viewX + 3 + 67, Config.viewY + 3 + 255, progress << 1, 3, true, (byte)0, 0xff0000, 1);
			Draw.drawImage(7, 0, Config.viewX + 3 + (tick % 4 < 2 ? 0 : -1), Config.viewY + 220, (byte)0, (byte)0, 1);
			Draw.drawImage(7, 0, Config.viewX + 240 - 18 + (tick % 4 < 2 ? 0 : 1), Config.viewY + 220, (byte)0, (byte)1, 1);
			++progress;
			// progress is raised after drawing, so each entry shows for 51 frames, with a bar up
			// to 100 px wide, before the carousel moves to the next entry, wrapping to 0.
			if (progress > 50) { progress = 0; stepCounter = stepCounter == storyNames.length - 1 ? 0 : stepCounter + 1; }
			drawSoftKeys(null, "\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355", 1); break;
		default: break;
		}

		// Overlays are drawn over every screen except pause.
		if (screenState != 10) switch (subState) {
		case 1: paintTextPage(Config.viewX, Config.viewY, 12000); break;
		case 2:
			// Only the first parsed char array sets the text length used for paging.
			int textLen = dialogChars[0].length;
			if (advanceRequested) {
				advanceRequested = false;
				// Example with 30 characters: the first press while typing jumps to 24, the next
				// sets dialogStart to 24, and characters 25 to 30 type in. A press once all 30
				// show runs the next script or closes the overlay.
				if (dialogPos >= textLen) {
					if (Stage.scriptIndex > -1) { Stage.nextScript(); } else { subState = 0; }
					// Leaves the overlay switch, so nothing of the dialogue is drawn on the
					// closing frame.
					break;
				}
				if (dialogPos < dialogStart + linesPerPage * charsPerLine) dialogPos = Math.min(dialogStart + linesPerPage * charsPerLine, textLen);
				else dialogStart = dialogPos;
			}
			Image portraitImg;
			// Portraits 1 and 2 are sheets with a body on the left and a column of faces on the
			// right. The face row is chosen by portraitFrame: (frame - 1) * 45 for 1 and (frame -
			// 5) * 37 for 2. Other ids draw the whole image with a zero-width face region.
			if (portraitId >= 0 && (portraitImg = Draw.getImage(5, portraitId)) != null) {
				// A portrait on the left side (0) is drawn flipped.
				boolean flip = portraitSide == 0;
				int[] imgRegion = null, srcRegion = null, offsets = null;
				switch (portraitId) {
				case 1: imgRegion = new int[]{0, 0, 149, 174}; srcRegion = new int[]{149, (portraitFrame - 1) * 45, 45, 45};
					if (portraitSide == 0) offsets = new int[]{57, -81};
					else offsets = new int[]{47, -81}; break;
				case 2: imgRegion = new int[]{0, 0, 127, 177}; srcRegion = new int[]{127, (portraitFrame - 5) * 37, 45, 37};
					if (portraitSide == 0) offsets = new int[]{35, -82};
					else offsets = new int[]{25, -82}; break;
				default: imgRegion = new int[]{0, 0, portraitImg.getWidth(), portraitImg.getHeight()};
					srcRegion = new int[]{0, 0, 0, 1}; offsets = new int[]{0, 0}; break;
				}
				// On the right, the body is placed so that image width minus face-column width
				// ends at the screen edge. Example: a 194 px image with a 45 px face column gives
				// x = viewX + 240 - 149 = viewX + 91.
				int portraitX = portraitSide == 0 ? Config.viewX : Config.viewX + 240 - (portraitImg.getWidth() - srcRegion[2]);
				Draw.drawImagePart(5, portraitId, portraitX, Config.viewY + 320 - 52, imgRegion, (byte)2, (byte)(flip ? 1 : 0), 11000);
				int faceX = portraitSide == 0 ? Config.viewX + offsets[0] : Config.viewX + 240 - (portraitImg.getWidth() - srcRegion[2]) + offsets[0];
				Draw.drawImagePart(5, portraitId, faceX, Config.viewY + offsets[1] + 320 - 52, srcRegion, (byte)2, (byte)(flip ? 1 : 0), 11000);
			}
			drawDialogFrame(Config.viewX, Config.viewY + 320, 11000, true);
			// The literal string "null" means no speaker; showPortrait adds the suffix only for a
			// real name.
			if (!speakerName.equals("null")) Draw.drawOutlinedString(speakerName, Config.viewX + 3, Config.viewY + 320 - 47, (byte)2, 11487744, 16777145, 11000 + 1);
			Draw.drawTextRange(dialogChars, Config.viewX + 3, Config.viewY + 320 - 43, charWidth, 20, dialogStart, dialogPos, charsPerLine, (byte)0, 11000);
			// Reveals one character per frame, stopping at the end of the page or the text,
			// whichever comes first.
			if (dialogPos < Math.min(dialogStart + linesPerPage * charsPerLine, textLen)) ++dialogPos;
			break;
		case 3: drawCredits(Config.viewX, Config.viewY, 11000); break;
		case 4: paintMenu(Config.viewX, Config.viewY, 11000); break;
		// The popup is centered on its current height. Starting from 11 it grows 16, 21 … 96, 101
		// and then is clamped to 100, so its contents first appear on the 19th frame.
		case 6: int dcx = Config.viewX, dcy = Config.viewY + (320 - dialogHeight) / 2;
			Draw.fillTranslucent(dcx, dcy, 240, dialogHeight, 1140850688, 11000);
			Draw.drawImage(11, 7, dcx, dcy - 24, (byte)0, (byte)0, 11000);
			Draw.drawImage(11, 6, dcx + 240, dcy + dialogHeight, (byte)8, (byte)0, 11000);
			Draw.drawImageRegion(11, 11, dcx + 240, dcy + dialogHeight, 37, 18, 31, 16, (byte)8, (byte)0, 11000);
			dialogHeight = dialogHeight < 100 ? dialogHeight + 5 : 100;
			if (dialogHeight == 100) {
				// dialogIcon (0 to 3) picks both the portrait image id and a 28 px column in image
				// 7.
				int[] npcIds = {1, 2, 3, 5}; short[] iconRegion = {0, 0, 100, 200};
				Draw.drawImagePartShort(5, npcIds[dialogIcon], dcx, dcy + dialogHeight - 2, iconRegion, (byte)2, (byte)1, 11000);
				Draw.drawImageRegion(5, 7, dcx + 100, dcy + 15, dialogIcon * 28, 0, 28, 57, (byte)6, (byte)0, 11000);
				// The popup text wraps at 6 characters per line inside a 120 x 80 block.
				Stage.drawTextBlock(wrapText(titleText, 6), dcx + 110, dcy + 5, 120, 80, Draw.color('I'), Draw.color('J'), 11000);
			} break;
		}
		// Runs on every frame, paused frames included.
		Draw.flush(gfx);
	}
	
	public final void keyPressed(int keyCode) {
		// Number keys 2/4/5/6/8 act like the directional and fire keys
		int command;
		switch (keyCode) {
		case -5: case KEY_NUM5: command = -5; break;
		case -4: case KEY_NUM6: command = -4; break;
		case -3: case KEY_NUM4: command = -3; break;
		case -2: case KEY_NUM8: command = -2; break;
		case -1: case KEY_NUM2: command = -1; break;
		// Soft keys -6 and -7, and all other codes, pass through unchanged.
		default: command = keyCode; break;
		}

		// While paused only -7 acts. It writes savedState back directly instead of calling
		// setScreen, so stepCounter and prevScreenState keep their values from before the pause.
		if (screenState == 10) { if (command == -7) { screenState = savedState; Sound.resume(); softKeyHeld = false; } return; }

		// Any open overlay consumes the key
		boolean handled = false;
		switch (subState) {
		case 0: break;
		// Any key on a text page that is holding still makes it slide out; while the page slides,
		// keys are ignored.
		case 1: if (textPage == 3) textPage = 4; handled = true; break;
		case 2:
			switch (command) {
			// Fire only marks a request, and paint carries out the advance on the next frame.
			case -5: advanceRequested = true; break;
			case -6: case -7: default: break;
			} handled = true; break;
		case 3:
			switch (command) {
			// Credits can be closed only with -6, and only after skipAvailable has been set.
			case -6: if (skipAvailable) subState = 0; break;
			case -5: case -7: default: break;
			} handled = true; break;
		case 4:
			switch (command) {
			// Up and down are clamped rather than wrapped. Confirm keeps menuSelection, while
			// cancel with -7 works only on cancellable menus.
			case -1: menuSelection = Math.max(menuSelection - 1, 0); break;
			case -2: menuSelection = Math.min(menuSelection + 1, choices.length - 1); break;
			case -5: case -6: subState = 0; break;
			case -7: if (choiceCancellable) { subState = 0; menuSelection = -1; } break;
			case -3: case -4: default: break;
			} handled = true; break;
		case 6:
			switch (command) {
			case -7: case -4: subState = 0; break;
			default: break;
			} handled = true; break;
		// Any other subState, including the shop state 5, swallows every key.
		default: handled = true; break;
		}
		if (handled) return;
		if (command == -5) softKeyHeld = true;
		keyHeld = true;
		switch (screenState) {
		// The promo and exit screens switch on the raw keyCode, so KEY_NUM5 is listed beside -5.
		case -52:
			switch (keyCode) {
			case -7: setScreen((byte) 2); break;
			case -6: case -5: case KEY_NUM5: GMIDlet.instance.openMoreGames(); break;
			default: break;
			} break;
		case -51:
			switch (keyCode) {
			// the link is opened first, then the game exits
			case -6: case -5: case KEY_NUM5: GMIDlet.instance.openMoreGames();
			case -7: GMIDlet.exitGame(); break;
			default: break;
			} break;
		case -50:
			switch (keyCode) {
			case -7: GMIDlet.exitGame(); break;
			// Returns to the screen that opened the exit confirm, for example the main menu when
			// item 6 was chosen there.
			case -6: case -5: case KEY_NUM5: setScreen(prevScreenState); break;
			default: break;
			} break;
		case -5: FrameRenderer.splashKey(keyCode); break;
		case -2:
			switch (command) {
			case -5: case -6: Sound.play(Sound.currentTrack, -1); setScreen((byte) -1); this.sceneView.startLoad((byte) 1); break;
			// Same as confirm, but the volume is set to 0 first, so the track starts silent.
			case -7: Sound.setVolume(0); Sound.play(Sound.currentTrack, -1); setScreen((byte) -1); this.sceneView.startLoad((byte) 1); break;
			case -3: case -4: default: break;
			} break;
		case 2:
			// Menu keys are ignored until the intro scroll reaches 0, even though the menu is
			// drawn from offset 34 on.
			if (scrollOffset <= 0) {
				int itemCount = menuLabelRows[0].length;
				switch (command) {
				case -6: case -5:
					// stepCounter is the highlighted item. Items 0 and 1 swap roles with the save
					// state: with a save, item 0 opens screen 27 and item 1 starts a new game;
					// without one, it is the reverse.
					switch (stepCounter) {
					case 0:
						if (SaveData.hasAnySave()) { Stage.menuOrigin = 5; setScreen((byte) 27); break; }
						setScreen((byte) 1); this.sceneView.startLoad((byte) 4); GameState.newGame = true; break;
					case 1:
						if (!SaveData.hasAnySave()) { Stage.menuOrigin = 5; setScreen((byte) 27); break; }
						setScreen((byte) 1); this.sceneView.startLoad((byte) 4); GameState.newGame = true; break;
					case 2: Stage.menuOrigin = 5; setScreen((byte) 4); break;
					case 3: Stage.menuOrigin = 5; setScreen((byte) 5); break;
					case 4: Stage.menuOrigin = 5; setScreen((byte) 7); break;
					case 5: GMIDlet.instance.openMoreGames(); break;
					case 6: setScreen((byte) -50); break;
					default: break;
					} break;
				// Left and right wrap. With 7 items, left from 0 gives (0 + 6) % 7 = 6.
				// shakeOffset sets the direction of the label wave.
				case -4: stepCounter = (stepCounter + 1) % itemCount; shakeOffset = 10; break;
				case -3: stepCounter = (stepCounter + itemCount - 1) % itemCount; shakeOffset = -10; break;
				default: break;
				}
			} break;
		case 3: Stage.keyScreen3(command); break;
		case 4: Stage.keyScreen4(command); break;
		case 5: case 6: Stage.keyScreen5(command); break;
		case 7: Stage.keyScreen7(command); break;
		case 8: this.sceneView.handleKey(command); break;
		case 9: GameState.current.switchMode((byte) 11, (byte) 2); break;
		// 12 and 27 share one handler, told apart by the boolean.
		case 12: case 27: Stage.keyScreen12(command, screenState == 12); break;
		case 18: Stage.confirmReturnKey(command); break;
		case 24: break;
		case 31: Stage.keyScreen31(command); break;
		case 32: Stage.keyScreen32(command); break;
		case 33: Stage.keyScreen33(command); break;
		case 34: Stage.keyScreen34(command); break;
		case 35: Stage.keyScreen35(command); break;
		case 36: Stage.keyScreen36(command); break;
		case 37: Stage.keyScreen37(command); break;
		case 38: Stage.keyScreen38(command); break;
		case 39: Stage.keyScreen39(command); break;
		case 43: case 77: Stage.keyScreen43(command); break;
		// Screen 45 reuses the handler of screen 36.
		case 45: Stage.keyScreen36(command); break;
		case 46: Stage.keyScreen46(command); break;
		case 47: Stage.keyScreen47(command); break;
		case 48: Stage.keyScreen48(command); break;
		case 49: case 82: Stage.keyScreen49(command); break;
		case 50: Stage.keyScreen50(command); break;
		case 51: Stage.keyScreen51(command); break;
		case 52: Stage.keyScreen52(command); break;
		case 53: Stage.keyScreen53(command); break;
		case 54: Stage.keyScreen54(command); break;
		case 58: Stage.keyScreen58(command); break;
		case 59: case 68: Stage.keyScreen59(command); break;
		case 61: Stage.keyScreen61(command); break;
		case 63: Stage.keyScreen63(command); break;
		case 64: case 81: Stage.keyScreen64(command); break;
		case 65: Stage.keyScreen65(command); break;
		case 66: case 87: Stage.keyScreen66(command); break;
		case 69: case 89: Stage.keyScreen69(command); break;
		case 71: GameState.panel.handleKey(command); break;
		case 78: Stage.keyScreen78(command); break;
		case 79: Stage.keyScreen79(command); break;
		case 80: break;
		case 83: Stage.keyScreen83(command); break;
		case 84: GameState.overlayKey(command); break;
		case 85: Stage.keyScreen85(command); break;
		case 86: Stage.keyScreen86(command); break;
		case 88: Stage.confirmExitKey(command); break;
		// Screen 99 routes keys to the static PayPoint handler, while screen 24 ignores them.
		case 99: PayPoint.handleCommand(command); break;
		case 100: setScreen((byte) 2); break;
		case 115:
			switch (command) {
			case -7: this.sceneView.switchMode((byte) 3, (byte) 2); break;
			case -6: GMIDlet.instance.openGameLink(stepCounter); break;
			// Stepping by hand resets the progress bar and wraps at both ends, matching the
			// automatic advance in paint.
			case -4: progress = 0; stepCounter = stepCounter == storyNames.length - 1 ? 0 : stepCounter + 1; break;
			case -3: progress = 0; stepCounter = stepCounter == 0 ? storyNames.length - 1 : stepCounter - 1; break;
			default: break;
			} break;
		default: break;
		}
	}
	public final void keyReleased(int keyCode) {
		// Any release clears both held flags, whichever key was let go. Gameplay also releases its
		// own keys, and Stage always does.
		keyHeld = false;
		softKeyHeld = false;
		switch (screenState) {
		case 8: GameState.releaseKeys(); break;
		case 10: break;
		}
		Stage.releaseKeys();
	}
	public static void setScreen(byte state) {
		// Because stepCounter resets, the main menu always opens on item 0 and every timed screen
		// counts from 0. Calling it with the current state still moves that state into
		// prevScreenState.
		stepCounter = 0;
		loadingTick = 0;
		prevScreenState = screenState;
		screenState = state;
		softKeyHeld = false; Stage.cursor = 0;
	}
	private void updateFade(Graphics g, int type) {
		clearScreen(g, 0);
		switch (type) {
		case -4:
			// Starts load mode 0 on the first frame and waits 20 frames before moving to -3.
			if (stepCounter == 0) this.sceneView.startLoad((byte) 0); ++stepCounter;
			if (stepCounter >= 20) setScreen((byte) -3); break;
		case -3:
			++stepCounter;
			// Waits for both 20 frames and GameState.loadFinished, then starts load mode 1 and
			// shows loading screen -1.
			if (stepCounter >= 20 && GameState.loadFinished) { this.sceneView.startLoad((byte) 1); setScreen((byte) -1); }
			break;
		}
	}

	public final void startScroll(int value) {
		// scrollOffset counts down by one per paintIntro call from 100 to 0.
		this.scrollTarget = 100;
		scrollOffset = 100;
	}

	private void paintIntro() {
		// The intro animation runs while scrollOffset > 0, and the menu is drawn once scrollDone
		// is set, so for the last 34 intro frames both are drawn.
		Config.setView(0, 0); GameState.resetOffset(0, 0); boolean scrollDone;
		if (scrollOffset == 0) scrollDone = true;
		else {
			// Set on the last intro frame; the menu counts it down.
			if (scrollOffset == 1) transitionTimer = 10;
		// scrollDone is true once the scroll is under 35. At exactly 35 the title is forced to its last
		// frame, so the menu shows a finished title.
		scrollDone = scrollOffset < 35; if (scrollOffset == 35) GameState.titleIndex = GameState.titleSequence.length - 1;
		GameState.animateTitle();
		// Below offset 40 the particles stop respawning and drift off screen.
		if (scrollOffset < 40 && particlesActive) particlesActive = false;

		int bx = Config.viewX, by = Config.viewY;
		// scrollStep counts the frames already played, in steps of 3. Below 11 the drawn image moves along
		// six fixed points (the last five adding a growing part), and from 11 on the particles
		// run.
		int scrollStep = (this.scrollTarget - scrollOffset) / 3;
		if (scrollStep < 11) {
		int[][] movePoints = {{20, 40}, {50, 70}, {65, 100}, {90, 200}, {95, 205}, {125, 255}};
		if (scrollStep >= movePoints.length) {
		int[][] growParts = {{70, 19, 26, 7}, {20, 19, 50, 7}, {23, 27, 68, 8}, {17, 36, 93, 10}, {2, 47, 136, 14}, {0, 61, 175, 17}};
		// The part index is scrollStep minus 5, so scrollStep 6..10 picks entries 1..5 of growParts.
		Draw.drawImagePart(8, 4, bx + movePoints[5][0] + 9, by + movePoints[5][1] + 7, growParts[scrollStep - movePoints.length + 1], (byte)4, (byte)0, 1);
		}
		int pointIndex = scrollStep < movePoints.length ? scrollStep : movePoints.length - 1;
		// pointIndex stays at 5 after the first six steps and also picks a 21 px wide frame in the
		// sprite strip.
		Draw.drawImageRegion(8, 4, bx + movePoints[pointIndex][0], by + movePoints[pointIndex][1], pointIndex * 21, 0, 21, 18, (byte)0, (byte)0, 1);
		} else {
			// Spawn the falling particles once
			if (scrollStep == 11) {
				particlesActive = true;
				particleType = new int[100]; particleX = new int[100];
				particleY = new int[100]; particleDx = new int[100]; particleDy = new int[100];
				for (int i = 0; i < 100; ++i) {
					// Particles start up to 240 px left of the view at any height within 480 px
					// and move right 10 to 15 px per frame.
					particleType[i] = Draw.random(0, 4); particleX[i] = Config.viewX + Draw.random(-240, 0);
					particleY[i] = Config.viewY + Draw.random(0, 480); particleDx[i] = Draw.random(10, 15);
					particleDy[i] = Draw.random(-3, -5);
				}
			}
			// Draw and move each particle, respawning it once it leaves the view
		for (int i = 0; i < particleDy.length; ++i) {
			int curX = particleX[i], curY = particleY[i];
			byte[][] particleClips = {{0, 0, 14, 9}, {14, 0, 6, 6}, {0, 9, 10, 10}, {10, 9, 16, 21}, {26, 9, 5, 12}};
			// The second byte argument, which other calls use for the flip flag, cycles 0 to 3
			// here, every 5 frames, offset by i per particle.
			Draw.drawImagePartByte(8, 5, curX, curY, particleClips[particleType[i]], (byte)2, (byte)((scrollOffset + i) / 5 % 4), 10001);
			int newX, newY;
			// A particle respawns when its next position reaches the top of the view or passes its
			// right edge.
			if (particlesActive && (curY + particleDy[i] <= Config.viewY || curX + particleDx[i] >= Config.viewX + Config.screenWidth)) { newX = Config.viewX + Draw.random(-240, 0); newY = Config.viewY + Draw.random(0, 480); }
			else { newX = curX + particleDx[i]; newY = curY + particleDy[i]; }
			particleX[i] = newX; particleY[i] = newY;
		}
		}

		// Decrementing last lets all checks in this frame see the same offset.
		if (scrollOffset > 0) --scrollOffset; }

	if (scrollDone) {
	// changeState(1) fires when the timer reaches 1, nine frames after the intro ends.
	Config.titleEffect.update(); if (transitionTimer > 0) { --transitionTimer; if (transitionTimer == 1) Config.changeState((byte) 1); }
	int bx = Config.viewX, by = Config.viewY;
	Draw.drawImage(8, 0, bx, by, (byte)0, (byte)0, 0);
	Draw.drawImage(8, 2, bx + 120, by + 320 - 10, (byte)5, (byte)1, 1);
	// Steps 0 to 2 every 5 ticks, moving the two arrows apart and together.
	int arrowBob = tick / 5 % 3;
	Draw.drawImage(8, 3, bx + 120 - 55 - arrowBob, Config.viewY + 320 - 23, (byte)5, (byte)0, 2);
	Draw.drawImage(8, 3, bx + 120 + 55 + arrowBob, Config.viewY + 320 - 23, (byte)5, (byte)1, 2);
	boolean hasSave = SaveData.hasAnySave();
	// The save state picks the row of menuLabelRows, which swaps the first two entries so the image
	// shown matches the changed meaning of items 0 and 1.
	int yOff = menuLabelRows[hasSave ? 1 : 0][stepCounter] * 19;
	int stripWidth = 82, stripHeight = 2;
	int labelX = bx + 120 - 41, labelY = by + 320 - 38;
	// Ten strips, strip n drawn n times with growing height. The shake lags more on lower strips,
	// giving a wave that decays toward zero.
	for (int strip = 0; strip < 10; ++strip) {
	int dx = 0;
	// Example with shakeOffset 10: strip 0 is offset 10 px, strip 3 is offset 7 px and strip 9 is
	// offset 1 px.
	if (shakeOffset > 0) dx = Math.max(0, shakeOffset - strip);
	else if (shakeOffset < 0) dx = Math.min(0, shakeOffset + strip);
	for (int row = 0; row < strip; ++row) {
	// Strip n takes the 2 px slice at n * 2 of the chosen label and draws it at labelY + 2n.
	Draw.drawImageRegion(8, 1, labelX + dx, labelY + (strip << 1), 0, strip * stripHeight + yOff, stripWidth, stripHeight, (byte)0, (byte)0, 10);
	}
	}
	// The offset settles by one per frame, so a move takes 10 frames to calm.
	if (shakeOffset < 0) ++shakeOffset;
	else if (shakeOffset > 0) --shakeOffset; }
	}
	private void paintLoading(int baseX, int baseY) {
		Draw.fillRect(Config.viewX, Config.viewY, Config.screenWidth, Config.screenHeight, true, (byte) 0, 0, 10000);
		// On the first frame the tip and animation variant are picked and no tip is drawn; later
		// frames draw the tip wrapped at 11 characters.
		if (loadingTick == 0) { currentTip = loadingTips[Draw.randomUpTo(loadingTips.length - 1)]; loadingVariant = Draw.random(0, 1); }
		else {
			String[] tipLines = wrapText(currentTip, 11);
			for (int t = 0; t < tipLines.length; t++) Draw.drawString(tipLines[t], baseX + 120, baseY + 130 + t * 20, (byte)4, 16775337, 12000);
		}
		String loadStr = "\u8f7d\u5165\u4e2d";
		// loadingTick % 8 / 2 shows 0 to 3 dots, each count held for two frames.
		for (int l = 1; l <= loadingTick % 8 / 2; ++l) loadStr = loadStr + ".";
		Draw.drawString(loadStr, baseX + 10, baseY + Config.screenHeight - 30, (byte)1, 16777215, 10000);
		Draw.drawImage(6, 0, baseX + 160, baseY + 320 - 30, (byte)2, (byte)0, 10000);
		byte[][] frameCycles = {{15, 16, 17, 15, 16, 17, 15, 18}, {12, 13, 12, 14}};
		int[][] xOffs = {{0, -12, -15, 0}, {-10, -10, -10}};
		int[][] yOffs = {{0, -1, -1, 0, -1, -1, 0, 0}, {1, 0, 0}};
		// The frame minus the first entry of its cycle indexes the offset tables: 15 to 18 give 0
		// to 3 for variant 0, and 12 to 14 give 0 to 2 for variant 1.
		byte frame = frameCycles[loadingVariant][tick / 3 % frameCycles[loadingVariant].length];
		Draw.drawActor(10, 0, GameData.spriteSets[0], GameData.spriteFrames[0], baseX + 185 + xOffs[loadingVariant][frame - frameCycles[loadingVariant][0]], baseY + 320 + yOffs[loadingVariant][frame - frameCycles[loadingVariant][0]] - 36, frame, true, (byte)2, 10000);
		++loadingTick;
	}

	private static void clearScreen(Graphics g, int b) {
		// Fills the whole screen black directly through Graphics.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawSoftKeys(String top, String bottom, String right, int z) {
		// A null label is skipped. Labels sit 2 px inside the top-left, bottom-left and
		// bottom-right corners.
		if (top != null) Draw.drawString(top, Config.viewX + 2, Config.viewY + 2, (byte)0, 16775337, z);
		if (bottom != null) Draw.drawString(bottom, Config.viewX + 2, Config.viewY + 320 - 2, (byte)2, 16775337, z);
		if (right != null) Draw.drawString(right, Config.viewX + 240 - 2, Config.viewY + 320 - 2, (byte)8, 16775337, z);
	}

	public static String[] wrapText(String text, int charsPerLine) {
		byte count;
		// Ceiling division splits the text by character count. Example: 23 characters at 10 per
		// line give lines of 10, 10 and 3. An empty string gives an empty array, and charsPerLine
		// of 0 throws ArithmeticException.
		String[] lines = new String[count = (byte) ((text.length() + charsPerLine - 1) / charsPerLine)];
		for (int i = 0; i < count; ++i) {
			lines[i] = text.substring(i * charsPerLine, Math.min(i * charsPerLine + charsPerLine, text.length()));
		}
		return lines;
	}

	public static void showTitleDialog(int icon, String caption, String text) {
		// Starting at height 11 makes the popup grow open in paint.
		dialogIcon = icon; titleText = text; dialogHeight = 11; Stage.popupOffset = -80;
		subState = 6;
	}

	public static void loadStory(String[] lines) {
		// Null leaves subState untouched, so no page opens.
		if (lines == null) return;
		textPage = 0;
		dialogLines = new char[lines.length][2][];
		for (int i = 0; i < dialogLines.length; ++i) {
			// Each line is prefixed with the #F tag before Stage.parseText splits it into its two
			// char arrays.
			Stage.parseText(new StringBuffer().append("#F").append(lines[i]).toString(), dialogLines[i]);
		}
		subState = 1;
	}

	private void paintTextPage(int baseX, int baseY, int z) {
		if (dialogLines == null) return;
		int lineCount, contentHeight, centerY, boxX, textX, textY;
		lineCount = dialogLines.length;
		// A single entry is measured by how many 11-char lines it wraps to
		if (lineCount == 1) lineCount = (dialogLines[0][0].length + 11 - 1) / 11;
		contentHeight = lineCount * 24;
		centerY = baseY + 160;
		boxX = baseX + slideOffsets[textPage];
		// A one-line page uses three copies of image 62. A longer page gets a shaded box 24 px per
		// line, centered at y 160.
		if (lineCount == 1) {
			Draw.drawImage(11, 62, boxX + 165, centerY - 14, (byte)6, (byte)0, z);
			Draw.drawImage(11, 62, boxX + 93, centerY - 14, (byte)6, (byte)0, z);
			Draw.drawImage(11, 62, boxX + 240, centerY - 14, (byte)6, (byte)1, z);
		} else { Draw.drawShadedBox(boxX, centerY - contentHeight / 2, 240, contentHeight, Draw.color('X'), -872208585, z); }
		textX = boxX + 120;
		textY = centerY - contentHeight / 2 + 14 - fontHeight / 2;
		for (int line = 0; line < dialogLines.length; ++line) {
			// The character limit is 11 for a single entry and 99 otherwise.
			Draw.drawCenteredText(dialogLines[line], textX - 1, textY + fontHeight * line, charWidth, fontHeight, dialogLines.length == 1 ? 11 : 99, (byte)3, z);
		}
		// Holding at index 3 keeps the page still until a key sets 4. Steps 4 to 7 slide it out,
		// and index 8 closes it.
		if (textPage != 3) { ++textPage; }
		if (textPage == slideOffsets.length) subState = 0;
	}

	public static void showCredits(String credits) {
		// The literal string "null" clears the credits without opening the overlay.
		if (credits.equals("null")) { creditLines = null; }
		else {
			textScroll = 0; creditLines = wrapText(credits, 11);
			// Lines are 23 px apart and rise 2 px per frame, so this is the frame count for the
			// whole block to pass. Example: 4 lines give 46.
			skipAvailable = false; textScrollMax = creditLines.length * 23 / 2;
			subState = 3;
		}
	}

	private static void drawCredits(int baseX, int baseY, int unused) {
		if (creditLines != null) {
			int credLen = creditLines.length; int bgX = baseX, bgY = baseY + 50, bgW = 240, bgH = 220;
			// Credits are clipped to the band from y 50 to 270; the full-screen clip is restored
			// after drawing.
			Draw.clipArea(bgX, bgY, bgW, bgH, 11000);
			int startX;
			if (credLen == 1) startX = baseX + 120 - charWidth * creditLines[0].length() / 2;
			else startX = baseX + 120 - charWidth * 11 / 2;
			for (int i = 0; i < creditLines.length; ++i) {
				Draw.drawOutlinedString(creditLines[i], startX, baseY + 320 - 50 + 20 + i * 23 - (textScroll << 1), (byte)1, Draw.color('H'), 16777215, 11000);
			}
			Draw.clipArea(baseX, baseY, 240, 320, 11000);
			++textScroll;
			if (textScroll >= textScrollMax) skipAvailable = true;
			// After textScrollMax + 115 frames the scroll restarts from 0, while skipAvailable
			// stays set.
			if (textScroll > textScrollMax + 110 + 5) textScroll = 0;
		}
		if (skipAvailable) Draw.drawString("\u8df3\u8fc7", baseX + 12, baseY + 320 - 10 + fontHeight / 2, (byte)2, 16777215, 11000);
	}

	public static void showPortrait(int id, int side, int frame, String speaker, String text) {
		portraitId = id; portraitSide = side; portraitFrame = frame;
		// Resets the reveal so the new text types in from its first character.
		dialogStart = 0; dialogPos = 0; speakerName = speaker;
		if (!speaker.equals("null")) speakerName = new StringBuffer().append(speakerName).append("\uff1a").toString();
		Stage.parseText(text, dialogChars);
		subState = 2;
	}

	private static void drawDialogFrame(int baseX, int baseY, int z, boolean flip) {
		// baseY is the bottom edge: callers pass viewY + 320, and the frame fills the 52 px above
		// it.
		Draw.fillTranslucent(baseX, baseY - 52, 240, 52, -2013265920, z);
		Draw.drawImage(11, 6, baseX + 240, baseY, (byte)8, (byte)0, z);
		Draw.drawImage(11, 7, baseX, baseY - 40, (byte)2, (byte)0, z);
	}

	static void showMenu(String title, String[] items, boolean cancelable) {
		// The literal string "null" as title means no prompt box is drawn under the menu.
		choiceTitle = title; choices = items; menuSelection = 0; choiceCancellable = cancelable;
		subState = 4;
	}

	private static void paintMenu(int baseX, int baseY, int z) {
		// The menu is 7 glyphs plus 4 px wide and one font line per choice plus 4 px tall,
		// centered. Example: 3 choices at fontHeight 15 give a height of 49 and y = viewY + 135.
		int menuW = 7 * charWidth + 4, menuH = choices.length * fontHeight + 4;
		int menuX = baseX + (240 - menuW) / 2, menuY = baseY + (320 - menuH) / 2;
		Draw.drawPanelFrame(11, 72, menuX, menuY, menuW, menuH, true, 11000);
		Draw.fillRect(menuX + 2, menuY + 2 + menuSelection * fontHeight, menuW - 4, fontHeight, true, (byte)0, 37820, 11000);
		for (int i = 0; i < choices.length; ++i) {
			Draw.drawString(choices[i], menuX + menuW / 2, menuY + 2 + fontHeight / 2 + i * fontHeight, (byte)4, i == menuSelection ? 16777215 : 16777145, 11000);
		}
		if (!choiceTitle.equals("null")) {
			drawDialogFrame(baseX, baseY + 320, 11000, true);
			char[][] choiceTextLines = new char[2][];
			Stage.parseText(choiceTitle, choiceTextLines);
			if (choiceTitle.equals("\u5c0f\u5144\u5f1f\u5e2e\u6211\u8d76\u8d70\u90a3\u4e2a\u5f3a\u76d7\u597d\u5417\uff1f\u4e8b\u6210\u4e4b\u540e\u5fc5\u6709\u91cd\u8d4f\uff0c#B\u5efa\u8bae\u6311\u6218\u7b49\u7ea7\u4e3a7\u7ea7#A\u3002")) {
				choiceTitle = "\u5c0f\u5144\u5f1f\u5e2e\u6211\u8d76\u8d70\u5f3a\u76d7\u597d\u5417?#B\u5efa\u8bae\u6311\u6218\u7b49\u7ea7\u4e3a7\u7ea7\u3002#A\u3002";
			}
			Draw.drawText(choiceTextLines, baseX + 2, baseY + 320 - 43, charWidth, 20, 11, (byte)0, 11000);
		}
	}

	static void enterShop(int shopId) {
		// Setting subState 5 blocks all keys, since keyPressed swallows them, while startLoad(12)
		// runs.
		subState = 5;
		GameState.current.startLoad((byte) 12);
	}

	static void handleAction(int action) {
		switch (action) {
		case 2: setScreen((byte) 71); Input.setMode((byte)8); break;
		case 8: Input.setMode((byte)2); setScreen((byte) 71); break;
		case 10: setScreen((byte) 8); break;
		// Action 6 goes to the dissolve on screen 14 when the previous screen was 24; otherwise it
		// returns to the previous screen.
		case 6: if (prevScreenState == 24) setScreen((byte) 14); else setScreen(prevScreenState); break;
		default: setScreen(prevScreenState); break;
		}
	}

	public final void showNotify() {
		// When the canvas is shown again, a positive screen other than pause and 99 is saved and
		// swapped for pause. Startup screens are never paused.
		if (screenState > 0 && screenState != 10 && screenState != 99) {
		savedState = screenState; screenState = 10; Sound.pause();
		}
		if (screenState == 99) { Sound.resume(); }
		repaint();
	}
	/**
	 * Only the sound pauses here; the switch to the pause screen happens in showNotify.
	 */
	public final void hideNotify() { Sound.pause(); repaint(); }

	public final void pointerPressed(int px, int py) {
		for (int ci = 0; ci < touchZones.length; ++ci) {
			// Edges count as inside. Every zone is tested, so a tap on an overlap would fire each
			// matching key. Example: (20, 300) lies in zone 2 and sends -6.
			if (px >= touchZones[ci][0] && px <= touchZones[ci][0] + touchZones[ci][2]
				&& py >= touchZones[ci][1] && py <= touchZones[ci][1] + touchZones[ci][3]) {
			switch (ci) {
			case 0: keyPressed(KEY_NUM3); break; case 1: keyPressed(KEY_NUM0); break;
			case 2: keyPressed(-6); break; case 3: keyPressed(-7); break;
			case 4: keyPressed(KEY_POUND); break;
			default: break; }
		}
		}
	}
}
