/*
 * MIDlet entry point: on first start it shows a new GameCanvas and starts its timer, and on later
 * starts it reshows the current screen; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
    private Display display;

    public GameAppBase(){
        super();
        this.display = Display.getDisplay(this);
    }
    public void startApp(){
        Displayable current = Display.getDisplay(this).getCurrent();
        // No current screen means this is the first start, so resuming never builds a second
        // canvas or timer.
        if(current == null ){
            GameCanvas canvas = new GameCanvas(this);
            this.display.setCurrent(canvas);
            canvas.startTimer();
        }else{
            this.display.setCurrent(current);
        }
    }
    public void pauseApp(){}
    public void destroyApp(boolean unconditional){}

}
