/*
 * A full-screen MIDP canvas that connects the device to GameCore: it owns an off-screen image, a
 * fixed table of MIDI players and a frame-loop thread. Key presses and releases are turned into
 * key code and game action pairs and passed to the engine. paint has the engine draw into the
 * buffer, then copies the buffer to the screen. The constructor loads sounds, sizes the buffer and
 * creates the engine; startThread must then be called to begin periodic repaints.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable {

	GameMIDlet midlet;
	private long timerBase;
	private long frameDelay;

	boolean soundsLoaded;
	GameCore engine;
	 Player[] players;
	/**
	 * Set to two seconds after each start, so isSoundPlaying reports this time window, not the
	 * real player state.
	 */
	private long soundEndTime;
	
	
	/* Soft key codes */
	final int softKeyLeft=-6;
	final int softKeyRight=-7;

	Image buffer;
	Graphics bufferGraphics;
	/**
	 * -1 means no player has been started, so stopSound does nothing.
	 */
	int currentSound;

	Thread thread;

	void allocatePlayers(int size)

	{

		players = new Player[size];
		soundsLoaded = true;
		currentSound = -1;

	}

	public void loadSound(int index, String fileName) throws Exception

	{

		if (index >= players.length)

			return;

		// Builds the resource path from the name, e.g. "bomb" becomes "/bomb.mid".
		InputStream is = this.getClass().getResourceAsStream("/"+fileName + ".mid");

		players[index] = Manager.createPlayer(is, "audio/midi");

	}

	private void startPlayer(int index)

	{

		if (index >= players.length)
			return;

		if (players[index] == null)
			return;
		
		// Stopping resets the previous clip to time zero, so replaying the same index starts from
		// its beginning.
		stopSound();

		try {
			soundEndTime = System.currentTimeMillis() + 2000;
			currentSound = index;
			players[index].start();
		} catch (Exception e) {

		}
	}

	public void stopSound()

	{
		try {
			if (currentSound >= 0) {
				players[currentSound].stop();
				players[currentSound].setMediaTime(0);
			}
		} catch (Exception ex) {
			GameCore.log(ex.toString());
		}
	}

	public boolean isSoundPlaying()

	{
		return (System.currentTimeMillis() < soundEndTime);
	}

	public boolean isReady()

	{
		return true;

	}

	public boolean isDisabled()

	{
		return false;

	}

	private void vibrateFor(int seconds) {
		Display.getDisplay(midlet).vibrate(seconds * 1000);
	}

	GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
		frameDelay = 166;
		timerBase = 0;
		soundsLoaded = false;

		allocatePlayers(6);

		// If one load throws, the remaining loads are skipped and soundsLoaded becomes false, but
		// players already created stay in the array.
		try {
			loadSound(0, "intro");
			loadSound(2, "bomb");
			loadSound(1, "select");
			loadSound(3, "over");
			loadSound(4, "item");
			loadSound(5, "bullet_touch");
			soundsLoaded = true;
			currentSound = -1;
		} catch (Exception e) {
			GameCore.log("Load Sound:" + e);
			soundsLoaded = false;
		}

		// Full-screen mode is set before the size is read, so the buffer covers the whole display.
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();

		buffer = Image.createImage(Screen.width, Screen.height);
		bufferGraphics = buffer.getGraphics();
		// The engine is created last, which is why sizeChanged checks it for null.
		engine = new GameCore(this);
	}

	protected void sizeChanged(int w,int h)
	{
		GameCore.log("CX:"+w+",CY:"+h);
		Screen.width=w;
		Screen.height=h;
		buffer = Image.createImage(Screen.width, Screen.height);
		bufferGraphics = buffer.getGraphics();		
		if (engine != null)
			engine.onSizeChanged();		
	}

	/**
	 * Synchronized with paint, so the engine never handles a key in the middle of a render. Key 5
	 * and the left soft key both send code -666 with FIRE; the right soft key sends -667 with
	 * GAME_B.
	 */
	protected synchronized void keyPressed(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			engine.handleKeyPressed(keyCode, Canvas.UP);
			return;
		case KEY_NUM4:
			engine.handleKeyPressed(keyCode, Canvas.LEFT);
			return;
		case KEY_NUM5:
			/* Select key acts like the left soft key */
			engine.handleKeyPressed(-666, Canvas.FIRE);
			return;
		case KEY_NUM6:
			engine.handleKeyPressed(keyCode, Canvas.RIGHT);
			return;
		case KEY_NUM8:
			engine.handleKeyPressed(keyCode, Canvas.DOWN);
			return;
		default:{
			switch (keyCode)
			{

				// Keys 1 and 3 only play sounds 4 and 2 here, then still fall through to the
				// engine with their game action.
				case KEY_NUM1:
					playSoundEffect(4);
					break;
				case KEY_NUM3:
					playSoundEffect(2);
					break;
				default:
					break;
			}
			
			if(keyCode==softKeyLeft)
				engine.handleKeyPressed(-666, Canvas.FIRE);
			else
				if(keyCode==softKeyRight)
					engine.handleKeyPressed(-667, Canvas.GAME_B);				
				else
					engine.handleKeyPressed(keyCode, getGameAction(keyCode));
		}
		}
	}

	/**
	 * Mirrors keyPressed without the sound keys, and is not synchronized.
	 */
	protected void keyReleased(final int keyCode) {
		GameCore.log("KeyCode:" + keyCode);

		switch (keyCode) {
		case KEY_NUM2:
			engine.handleKeyReleased(keyCode, Canvas.UP);
			return;
		case KEY_NUM4:
			engine.handleKeyReleased(keyCode, Canvas.LEFT);
			return;
		case KEY_NUM5:
			/* Select key acts like the left soft key */
			engine.handleKeyReleased(-666, Canvas.FIRE);
			return;

		case KEY_NUM6:
			engine.handleKeyReleased(keyCode, Canvas.RIGHT);
			return;
		case KEY_NUM8:
			engine.handleKeyReleased(keyCode, Canvas.DOWN);
			return;
		default:{
			if(keyCode==softKeyLeft)
				engine.handleKeyReleased(-666, Canvas.FIRE);
			else
				if(keyCode==softKeyRight)
					engine.handleKeyReleased(-667, Canvas.GAME_B);				
				else
					engine.handleKeyReleased(keyCode, getGameAction(keyCode));
			
		}
		}
	}

	public void paint(final Graphics g) {
		synchronized (this)

		{

			engine.render(bufferGraphics);
			g.drawImage(buffer, 0, 0, 0);
		}
	}

	/**
	 * Pauses the engine whenever the canvas leaves the screen.
	 */
	protected void hideNotify() {
		pause();
	}

	public void pause() {
		if (engine == null) {
			return;
		}
		engine.pause();
	}

	public static void logMessage(final String msg) {
		System.out.println(msg);
	}

	public void setOkLabel(final String sLabel) {
		GameCore.log("ChangeCommandOK:" + sLabel);
		engine.okLabel = sLabel;
		// The width is measured once here, so the engine keeps the label and its size in step.
		engine.okLabelSize = engine.measureLabel(sLabel);
	}

	public void setExitLabel(final String sLabel) {
		GameCore.log("ChangeCommandExit:" + sLabel);
		engine.exitLabel = sLabel;
		engine.exitLabelSize = engine.measureLabel(sLabel);
	}

	void playSoundEffect(int id) {
		logMessage("Play Sound ID#" + id + " Sound is"
				+ (GameCore.soundOn ? "On" : "Off"));
		if (!GameCore.soundOn)
			return;
		// While the item sound (index 4) is inside its two-second window, every new effect,
		// including another 4, is dropped.
		if (currentSound == 4 && isSoundPlaying())
			return;
		startPlayer(id);
	}

	public void vibrate(int seconds) {
		logMessage("Vibrator for" + seconds + " secs. Vibrator is "
				+ (GameCore.vibrationOn ? "On" : "Off"));

		if (!GameCore.vibrationOn)

		{

			return;

		}

		vibrateFor(seconds);

	}

	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		// Runs until the application ends; any exception, including an interrupted wait, is
		// swallowed and the loop goes on.
		for (;;) {
			try {
				final long frameStart = System.currentTimeMillis();
				if (!midlet.paused) {
					repaint();
				}

				// repaint only requests a paint, so elapsed is usually small; for example, 10 ms
				// elapsed gives a 156 ms wait.
				final long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < frameDelay) {
					synchronized (this) {
						// Waiting on this monitor releases the lock, so paint and keyPressed can
						// run during the pause.
						wait(frameDelay - elapsed);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
	}
}
