package unnamed;

final public class SoundManager {

    public static SoundPlayer[] sounds = null;
    public static SoundPlayer   current = null;
   
    public static int count = 0;
    public int[] priorities={5,6,5,9,9,9,7,10,9}; 

    public SoundManager () { loadSounds(); }

    public final boolean loadSounds() {
           System.out.print ("Loading sounds... ");
           count = 9; sounds = new SoundPlayer[count];
           for (int i=0;i<count;i++) {
              sounds[i] = new SoundPlayer(i+"");
              sounds[i].priority=priorities[i];
           }
           System.gc();
           for (int i=count;--i>=0;)
             if (!sounds[i].active) {
                System.out.println ("errors."); return false;}
           System.out.println ("success."); 
        return true;
    }
    
    public final void play (int sound) {
        // Play the sound once
        playRepeated(sound, 1);
    }

    public final void playRepeated (int sound, int timesToPlay) {
       // Sanity-check: Music enabled?
       if (MahjongGame.soundOn[0] == false)  return;
       
         // A playing sound of higher priority, or one of the two top-priority sounds, is not interrupted
         boolean priorUp = true;
         if ((current != null) && (current.isPlaying() == true) && 
             ((current.priority > sounds[sound].priority) || 
              (current.priority ==priorities[7]) ||
              (current.priority ==priorities[8]))
            )
          priorUp = false; 
         // If so, play them; if not, discard this play request
         if (priorUp) {
                sounds[sound].playLoop(timesToPlay);
	        current = sounds[sound];
         }
    }
    
    public final void stopCurrent () {
        // Stop current sound, if any
        if (current != null) { current.stop(); current=null; System.gc(); }
    }

    public final void release () {
        // cleanup sound references
        stopCurrent(); sounds=null; System.gc();
    }
}
