/*
 * Shows a title, plus an image when one is given, on a black canvas that its own thread redraws
 * every 50 ms. Once the canvas is shown, a timer calls disappear after displayTime (3000 ms unless
 * changed); any key press calls it sooner. disappear cancels the timer, ends the drawing loop and
 * asks UIController to show the game screen.
 */
package altalor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Splash extends GameCanvas implements Runnable {

	//UI 控制器实例
	private UIController controller;
	private StringBuffer strTitle;
	private Image img;
	/**
	 * Canvas size is captured once, when the object is built.
	 */
	private int nWidth = getWidth();
	private int nHeight = getHeight();
	private Vector message = new Vector();
	private Timer timer = new Timer();

	private long displayTime = 3000;
	private volatile Thread thread;
	private Graphics g = getGraphics();

	//Construct Method
	public Splash(UIController controller, StringBuffer info) {
		super(false);
		this.controller = controller;
		this.strTitle = info;
		//线程初始化
		thread = new Thread(this);
		//运行线程
		thread.start();
	}
	//overload constructor
	public Splash(UIController controller, StringBuffer info, Image img) {
		super(false);
		this.controller = controller;
		this.strTitle = info;
		this.img = img;
		//线程初始化
		thread = new Thread(this);
		//运行线程
		thread.start();
	}
	//线程的run方法
	public void run() {
		// disappear clears thread, which ends the loop.
		while (thread != null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			paintCanvas(g);
		}
	}	


	protected void paintCanvas(Graphics graphics) {
		//背景色（黑）
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, nWidth, nHeight);
		if (img!=null)
			graphics.drawImage(img, nWidth/2, nHeight/2, Graphics.VCENTER|Graphics.HCENTER);
		//前景色（红色）用于显示欢迎语
		graphics.setColor(255, 0, 0);
		//设置字体
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		//显示欢迎语
		graphics.drawString(this.strTitle.toString(), nWidth / 2, nHeight / 4,

				Graphics.BASELINE | Graphics.HCENTER);
		//将缓冲区内的图像刷新到显示屏幕画布上，动画所用
		flushGraphics();
	}

	public void setDisplayTime(long time) {
		displayTime = time;
	}

	/**
	 * Scheduled on each showing, so setDisplayTime only takes effect if called before the canvas
	 * becomes current.
	 */
	protected void showNotify() {
		//定时器安排一项任务
		timer.schedule(new TimerTask() {
			public void run() {
				disappear();
			}
		}, displayTime);
	}

	protected void keyPressed(int keycode) {
		disappear();
	}

	/**
	 * Synchronized because the timer thread and the key event thread can both call it.
	 */
	final synchronized void disappear() {
		timer.cancel();
		thread = null;
		controller.handleEvent(UIController.EventID.EVENT_GAME_RUN);
	}




}
