/*
 * Switches the display between screens on events from the MIDlet, the splashes and the game
 * canvas. The game canvas is created once and reused, so its state survives a next-round splash,
 * while a splash is built here only when none has been set.
 */
package altalor;

import javax.microedition.lcdui.Display;

public class UIController {
	
	/**
	 * 事件ID定义
	 */
	public static class EventID {
		public static final byte EVENT_START_SPLASH = 1;
		public static final byte EVENT_GAME_RUN 	= 2;
		public static final byte EVENT_GAME_PAUSE 	= 3;
		public static final byte EVENT_EXIT 		= 4;
		public static final byte EVENT_NEXTROUND	= 101;
		private EventID(){}
	}
	
	private AltaLorMIDlet gameMIDlet;
	
	private Display display;
	
	private Splash splash;
	
	private AltaLorDisplayable gamedisplay;
private Splash nextRound;
	
	public UIController(AltaLorMIDlet gameMIDlet) {
		this.gameMIDlet = gameMIDlet;
		display = Display.getDisplay(this.gameMIDlet);
	}
	
	public void handleEvent(byte eventID) {
		switch (eventID) {
			case EventID.EVENT_START_SPLASH:
				if (splash == null) {
					StringBuffer str = new StringBuffer("Starting...");
					splash = new Splash(this,str);
				}
				display.setCurrent(splash);
				break;
			case EventID.EVENT_GAME_RUN:
				if (gamedisplay == null) {
					gamedisplay = new AltaLorDisplayable(this);
				}
				display.setCurrent(gamedisplay);
				// Forgetting both splashes means a later start or next-round event shows a newly
				// built or newly set splash rather than a finished one.
				splash = null;
				nextRound = null;
	  			break;
	  		case EventID.EVENT_EXIT:
	  			gameMIDlet.destroyApp(false);
				gameMIDlet.notifyDestroyed();
				break;
	  		case EventID.EVENT_NEXTROUND:
	  			if(nextRound==null){
	  				StringBuffer str = new StringBuffer("Next Round...");
	  				nextRound = new Splash(this,str);
	  			}
	  			display.setCurrent(nextRound);
	  			break;
	  		default:
	  			break;
		}
	}
	
	public void setSplash(Splash sp){
		splash = sp;
	}
public void setNextRoundSplash(Splash nr){
	nextRound = nr;
}
}
