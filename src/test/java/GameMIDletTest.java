/*
 * Drives one running game inside MicroEmulator's headless host and checks it through timing, key
 * events and pixels read back from the screen's off-screen buffer. start launches the MIDlet once
 * and keeps it, its screen and its engine in static fields that every test shares. The tests sort
 * by name, so each one starts from the state the one before it left, and the exit test runs last
 * because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/* One game in MicroEmulator's Headless host for the whole class; the tests run in name order, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

	static GameMIDlet midlet;
	static GameScreen screen;
	static GameCore engine;

	@BeforeClass
	public static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
		engine = screen.engine;
	}

	static void frames(int count) throws InterruptedException {
		// Waits count periods of 166 ms plus 60 ms, so frames(2) sleeps 392 ms.
		Thread.sleep(count * 166 + 60);
	}

	/* Whether anything but the black background is in the frame's area */
	static boolean drawn(int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		screen.buffer.getRGB(rgb, 0, width, x, y, width, height);
		for (int pixel : rgb)
			if ((pixel & 0xFFFFFF) != 0)
				return true;
		return false;
	}

	static boolean frameDrawnOver() throws InterruptedException {
		// Paints the whole buffer red while holding the screen's lock.
		synchronized (screen) {
			screen.bufferGraphics.setColor(0xFF0000);
			screen.bufferGraphics.fillRect(0, 0, Screen.width, Screen.height);
		}
		frames(2);
		// A black origin pixel means a rendered frame cleared the red; if nothing rendered, it
		// stays red and this returns false.
		return !drawn(0, 0, 1, 1);
	}

	@Test
	public void a1_startShowsTheGameFullScreenWithItsSounds() throws Exception {
		frames(1);
		assertSame(screen, Display.getDisplay(midlet).getCurrent());
		assertTrue(MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().isFullScreenMode());
		assertEquals(screen.getWidth(), Screen.width);
		assertEquals(screen.getHeight(), Screen.height);
		assertEquals((Screen.width - GameCore.SIZE) / 2, engine.x);
		assertEquals((Screen.height - GameCore.SIZE) / 2, engine.y);
		assertTrue(screen.soundsLoaded);
		for (Player player : screen.players)
			assertNotNull(player);
	}

	@Test
	public void a2_framesAreDrawnOnlyWhileTheMidletRuns() throws Exception {
		assertTrue(frameDrawnOver());
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		// Lets any frame already in progress finish before the paused check.
		frames(1);
		assertFalse(frameDrawnOver());
		access.startApp();
		assertTrue(frameDrawnOver());
	}

	@Test
	public void a3_okPausesAndResumesAndHidingPauses() {
		// Hiding the screen pauses the game, and the soft key -6 and key 5 each toggle the pause.
		// The game ends up running, which the marker test that follows needs.
		screen.hideNotify();
		assertTrue(engine.paused);
		screen.keyPressed(-6);
		assertFalse(engine.paused);
		screen.keyPressed(Canvas.KEY_NUM5);
		assertTrue(engine.paused);
		screen.keyPressed(Canvas.KEY_NUM5);
		assertFalse(engine.paused);
	}

	@Test
	public void a4_directionsMoveTheMarkerWhileHeldAndKeepItOnScreen() throws Exception {
		// Each row holds a key code and the signs expected for the x and y change, first for the
		// number keys and then for the device's direction keys.
		int[][] keys = { { Canvas.KEY_NUM2, 0, -1 }, { Canvas.KEY_NUM4, -1, 0 }, { Canvas.KEY_NUM6, 1, 0 },
				{ Canvas.KEY_NUM8, 0, 1 }, { screen.getKeyCode(Canvas.UP), 0, -1 },
				{ screen.getKeyCode(Canvas.LEFT), -1, 0 }, { screen.getKeyCode(Canvas.RIGHT), 1, 0 },
				{ screen.getKeyCode(Canvas.DOWN), 0, 1 } };
		for (int[] key : keys) {
			int x = engine.x, y = engine.y;
			screen.keyPressed(key[0]);
			frames(2);
			screen.keyReleased(key[0]);
			frames(1);
			assertEquals(Integer.signum(key[1]), Integer.signum(engine.x - x));
			assertEquals(Integer.signum(key[2]), Integer.signum(engine.y - y));
			x = engine.x;
			y = engine.y;
			// Two more frames after release must leave the marker where it stopped.
			frames(2);
			assertEquals(x, engine.x);
			assertEquals(y, engine.y);
		}
		// One pixel short of the right edge, a step of 4 would overshoot, so the clamp stops it at
		// the edge, e.g. width 240: 231 + 4 = 235, clamped to 232.
		engine.x = Screen.width - GameCore.SIZE - 1;
		screen.keyPressed(Canvas.KEY_NUM6);
		frames(2);
		screen.keyReleased(Canvas.KEY_NUM6);
		assertEquals(Screen.width - GameCore.SIZE, engine.x);
	}

	@Test
	public void a5_keysOneAndThreePlayEffects() throws Exception {
		GameCore.soundOn = false;
		// With sound off, key 1 plays nothing, so currentSound stays -1.
		screen.keyPressed(Canvas.KEY_NUM1);
		assertEquals(-1, screen.currentSound);
		GameCore.soundOn = true;
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output to find the play log line and check that no exception was
		// printed.
		System.setOut(new PrintStream(log, true));
		try {
			screen.keyPressed(Canvas.KEY_NUM1);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Play Sound ID#4"));
		assertFalse(log.toString(), log.toString().contains("Exception"));
		assertEquals(Player.STARTED, screen.players[4].getState());
		screen.keyPressed(Canvas.KEY_NUM3);
		// Key 3 pressed while sound 4 is playing leaves sound 4 current; after 2.1 s the same key
		// makes sound 2 current and started.
		assertEquals(4, screen.currentSound);
		Thread.sleep(2100);
		screen.keyPressed(Canvas.KEY_NUM3);
		assertEquals(2, screen.currentSound);
		assertEquals(Player.STARTED, screen.players[2].getState());
	}

	@Test
	public void a6_sizeChangeRebuildsTheBufferAndKeepsTheMarkerInside() {
		int width = Screen.width, height = Screen.height;
		engine.x = width - GameCore.SIZE;
		engine.y = height - GameCore.SIZE;
		// Halving the size must rebuild the buffer at half size and pull the marker in from the
		// bottom-right corner, e.g. width 240: x goes from 232 to 112.
		screen.sizeChanged(width / 2, height / 2);
		assertEquals(width / 2, screen.buffer.getWidth());
		assertEquals(height / 2, screen.buffer.getHeight());
		assertEquals(width / 2 - GameCore.SIZE, engine.x);
		assertEquals(height / 2 - GameCore.SIZE, engine.y);
		// This subclass calls sizeChanged from inside setFullScreenMode; building it must still
		// leave an engine.
		GameScreen resizedWhileBuilt = new GameScreen(midlet) {
			public void setFullScreenMode(boolean mode) {
				super.setFullScreenMode(mode);
				sizeChanged(getWidth(), getHeight());
			}
		};
		assertNotNull(resizedWhileBuilt.engine);
		// Restores the full size for the tests that follow.
		screen.sizeChanged(width, height);
	}

	@Test
	public void a7_labelsAreDrawnOkLeftExitRight() throws Exception {
		screen.setOkLabel("Continue");
		screen.setExitLabel("Back to menu");
		frames(2);
		int top = Screen.height - Font.getDefaultFont().getHeight();
		int ok = engine.okLabelSize, exit = engine.exitLabelSize;
		// Looks for non-black pixels in the right half of the OK label and the left half of the
		// Exit label, within the bottom strip one font height tall.
		assertTrue(drawn(ok / 2, top, ok / 2, Screen.height - top));
		assertTrue(drawn(Screen.width - exit, top, exit / 2, Screen.height - top));
	}

	@Test
	public void a8_vibrationFollowsItsSetting() {
		Device device = DeviceFactory.getDevice();
		int[] asked = { 0 };
		// A proxy around the real device records the duration passed to vibrate and forwards every
		// call.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						asked[0] = (Integer) args[0];
					return method.invoke(device, args);
				}));
		try {
			GameCore.soundOn = false;
			screen.vibrate(2);
			// Vibration ignores the sound setting: vibrate(2) reaches the device as 2000, but with
			// vibration off the device is never asked.
			assertEquals(2000, asked[0]);
			asked[0] = 0;
			GameCore.soundOn = true;
			GameCore.vibrationOn = false;
			screen.vibrate(2);
			assertEquals(0, asked[0]);
		} finally {
			DeviceFactory.setDevice(device);
			GameCore.vibrationOn = true;
		}
	}

	@Test
	public void z_exitEndsTheMidletAndStopsItsSound() {
		// Soft key -7 ends the MIDlet, and the last sound must no longer be playing.
		screen.keyPressed(-7);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertNotEquals(Player.STARTED, screen.players[screen.currentSound].getState());
	}
}
