/*
 * Moves a square marker around a black screen while direction keys are held, one step per rendered
 * frame unless paused, and draws it with a pause notice and two labels along the bottom. Key
 * presses set or clear flags in held, which render reads through step; render then clamps the
 * marker to the size kept in Screen. Two special key codes toggle the pause and end the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The engine that GameScreen drives: a marker that the directions move, pause and exit. */
public class GameCore {

	static boolean soundOn = true;
	static boolean vibrationOn = true;

	/* Marker side and its step per frame, in pixels */
	static final int SIZE = 8;
	static final int STEP = 4;

	GameScreen screen;
	boolean paused;
	/* Held directions, indexed by game action */
	boolean[] held = new boolean[Canvas.DOWN + 1];
	/**
	 * Top-left corner of the marker; the constructor centres it, e.g. a width of 240 gives x =
	 * (240 - 8) / 2 = 116.
	 */
	int x;
	int y;

	String okLabel;
	String exitLabel;
	int okLabelSize;
	int exitLabelSize;

	static void log(String msg) {
		GameScreen.logMessage(msg);
	}

	GameCore(GameScreen screen) {
		this.screen = screen;
		x = (Screen.width - SIZE) / 2;
		y = (Screen.height - SIZE) / 2;
	}

	int measureLabel(String label) {
		return Font.getDefaultFont().stringWidth(label);
	}

	void render(Graphics g) {
		if (!paused) {
			x += step(Canvas.LEFT, Canvas.RIGHT);
			y += step(Canvas.UP, Canvas.DOWN);
			// Clamping right after each move keeps the marker on screen, so a direction held at an
			// edge just pins it there.
			onSizeChanged();
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, Screen.width, Screen.height);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, SIZE, SIZE);
		if (paused)
			g.drawString("Paused", Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(okLabel, 0, Screen.height, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(exitLabel, Screen.width - exitLabelSize, Screen.height, Graphics.LEFT | Graphics.BOTTOM);
	}

	private int step(int back, int forth) {
		// Forward minus backward: only RIGHT held gives 4, only LEFT gives -4, and both or neither
		// give 0.
		return (held[forth] ? STEP : 0) - (held[back] ? STEP : 0);
	}

	void handleKeyPressed(int keyCode, int gameAction) {
		if (keyCode == -666) {
			paused = !paused;
		} else if (keyCode == -667) {
			screen.midlet.destroyApp(true);
			screen.midlet.notifyDestroyed();
		} else if (gameAction < held.length) {
			held[gameAction] = true;
		}
	}

	void handleKeyReleased(int keyCode, int gameAction) {
		if (gameAction < held.length)
			held[gameAction] = false;
	}

	void pause() {
		paused = true;
	}

	/* Keeps the marker inside the screen */
	void onSizeChanged() {
		// If the screen is narrower than SIZE, the min goes negative and the max pins x at 0.
		x = Math.max(0, Math.min(x, Screen.width - SIZE));
		y = Math.max(0, Math.min(y, Screen.height - SIZE));
	}
}
