/*
 * Full-screen MIDP canvas that hands key presses, repaints and visibility changes to a
 * MahjongGame. translateKey normalizes key codes before pressKey, and the game's suspended flag
 * decides whether hiding pauses it and showing resumes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	private MahjongGame game;
	public GameCanvas(MahjongGame game)
	{
		this.game = game;
		this.setFullScreenMode(true);
	}

	/**
	 * Digit, '*', '#', soft key and delete codes pass through unchanged. Other keys become game
	 * actions, and FIRE counts as the left soft key.
	 */
	private int translateKey(int keyCode)
	{
		if((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || 
		keyCode == Layout.softKeyLeft ||
		keyCode == Layout.softKeyRight ||
		keyCode == Layout.softKeyLeftAlt ||
		keyCode == Layout.softKeyRightAlt ||
		keyCode == Layout.deleteKey ||
		keyCode == KEY_STAR ||
		keyCode == KEY_POUND) return keyCode;
		// getGameAction yields 0 for a key with no game action, so such keys reach pressKey as 0.
		int gameAction = getGameAction(keyCode);
		if(gameAction == FIRE) return Layout.softKeyLeft;
		return gameAction;
	}

	public final void keyPressed(int i)
	{
		game.pressKey(translateKey(i));
	}

	public final void keyReleased(int i)
	{
		// The released key code is ignored; releaseKey always gets 0.
		game.releaseKey(0);
	}

	public final void paint(Graphics g)
	{
		game.paint(g);
	}

	public final void hideNotify()
	{
		if(!game.suspended) game.pauseGame();
	}

	public final void showNotify()
	{
		if(game.suspended) game.resumeGame();
	}
}
