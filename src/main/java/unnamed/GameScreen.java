package unnamed;

/**
 * A bare holder: onMatchEnd reads only result, and nothing else is kept here.
 */
public final class GameScreen {
	/** Outcome read by GameCanvas2.onMatchEnd: 3 success, 4 fail */
	public int result;
}
