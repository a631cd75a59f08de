/*
 * MIDlet entry point. The first startApp builds a GameCanvas and starts its thread. initGame,
 * reached through startGame, then creates a GameCanvas2, shows it, runs it on a new thread and
 * records this object for getInstance.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CanvasSetup;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;

public class GameMIDlet extends MIDlet {
	public static Display display;
	private static GameMIDlet instance;
	public GameCanvas2 gameCanvas;
	public Thread gameThread;
	public static int startCount = 0;

	//初始化并切换到canvas
	public void initGame() {
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas2();
		gameThread = new Thread(gameCanvas);
		display.setCurrent(gameCanvas);
		gameThread.start();
		// This is set only after the canvas thread has started, so getInstance returns null until
		// initGame reaches this line.
		instance = this;
		new CanvasSetup(this, gameCanvas, "tester", 240, 320);
	}

	public void onResume() {}
	//闪屏结束（随后 startGame）
	public void finishSplash() {}

	public void startApp() {
		// startCount is never reset in this class, so every later startApp, such as one after
		// pauseApp, only calls onResume.
		if (startCount == 0) {
			new GameCanvas(this).startThread();
			startCount = (startCount + 1);
		} else onResume();
	}

	public void pauseApp() {if (gameCanvas != null) gameCanvas.hideNotify(); }

	public void destroyApp(boolean unconditional) {
		gameCanvas = null;
		notifyDestroyed();
	}
	//游戏入口
	public void startGame() {initGame(); }
	//游戏恢复
	public void resumeGame() {onResume(); }

	public static GameMIDlet getInstance() {return instance; }

}
