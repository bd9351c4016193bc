/*
 * MIDlet entry point: startApp loads the logo, wraps it in a start splash and hands control to
 * UIController, which switches to the game when the splash ends.
 */
package altalor;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AltaLorMIDlet extends MIDlet {

  /**
   * Set by the constructor so static quitApp can reach the running MIDlet.
   */
  static AltaLorMIDlet instance;
  private UIController controller = new UIController(this);
  private Splash splash;
  private Image imgStart;
  Display display = null;

  public AltaLorMIDlet() {
    instance = this;
    display = Display.getDisplay(this);
    
  }

  public void startApp() {
	StringBuffer infoStart = new StringBuffer("俄罗斯方块");
	try{
		//加载启动画面的图片，加载失败时不显示图片
		imgStart = Image.createImage("/logo.png");
	}
	catch(IOException e){
		
	};
	// After a failed load imgStart stays null, and Splash then draws only the title.
	splash = new Splash(controller,infoStart,imgStart);
    controller.setSplash(splash);
    controller.handleEvent(UIController.EventID.EVENT_START_SPLASH);
  }

  public void pauseApp() {
	  
  }

  public void destroyApp(boolean unconditional) {
  }
  //quitApp
  public static void quitApp() {
		AltaLorMIDlet.instance.destroyApp(true);
		AltaLorMIDlet.instance.notifyDestroyed();
		AltaLorMIDlet.instance = null;
  
  }

}
