/*
 * MIDlet entry point that creates one MahjongGame on first start, shows its canvas and starts it,
 * then forwards the platform's pause, resume and destroy calls to that game.
 */
package phone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongGame;

public class MahJong extends MIDlet {
    public MahJong app=null;
    
    public static Display display;
    public MahjongGame game;
    
    public MahJong () { display = Display.getDisplay (this);}

    public final void startApp() {
        // app doubles as a started flag, so a later startApp after pauseApp only resumes the
        // existing game.
        if(app==null) {
            app=this; 
            game = new MahjongGame (this);
            display.setCurrent (game.canvas);
            game.start();
            return;
        }
            game.resumeGame();
    }

    public final void pauseApp () { game.pauseGame (); notifyPaused (); }

    public final void destroyApp (boolean unconditional) { game.running=false; game=null; System.gc(); }

    public final void quit ()      { app.destroyApp (false); app.notifyDestroyed();  app=null; }
}
