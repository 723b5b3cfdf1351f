/*
 * Runs the application lifecycle: the first startApp builds and starts a GameCanvas with this
 * midlet, and each later start shows the screen made by initGame. initGame must run before
 * showGame, resumeGame or quitApp, because it sets both menuScreen and the static instance they
 * use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
   private MathUtil menuScreen;
   private static GameMidlet instance;
   public static int launchCount=0;
   public GameMidlet() {
   }
   protected void startApp() {
      if(launchCount==0){
         GameCanvas gs = new GameCanvas(this);
          gs.start();
          launchCount++;
      }
      else{
         showGame();
      }
   }
   
   protected void pauseApp(){
   }
   
   protected void destroyApp(boolean unconditional){
      notifyDestroyed();
   }
   
   public static void quitApp(){
      instance.destroyApp(true);
   }
   
   public void initGame(){
      instance = this;
      menuScreen=new MathUtil();
   }
   
   public void showGame(){
      Display.getDisplay(this).setCurrent(menuScreen);
   }
   
   public void restartGame(){
      initGame();
   }
         
   public void resumeGame(){
      showGame();
   }
}
