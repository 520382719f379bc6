/*
 * Builds the game screen on the first start, shows it on every start, and passes pause and destroy
 * on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	boolean paused;
	GameScreen screen;

	protected void startApp() {
		// Later resumes reuse the existing screen and its thread.
		if (screen == null) {
			screen = new GameScreen(this);
			screen.setOkLabel("OK");
			screen.setExitLabel("Exit");
			screen.startThread();
		}
		paused = false;
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
		paused = true;
		screen.pause();
	}

	protected void destroyApp(boolean unconditional) {
		screen.stopSound();
	}
}
