/* The size of the game's screen: written by GameScreen, read by GameCore. */
public class Screen {
	static int width;
	static int height;
}
