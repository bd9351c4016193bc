/*
 * Runs the falling-block game on a double-buffered canvas whose background thread, about every 50
 * ms, polls the held down key, advances the nState machine in paintCanvas and flushes the buffer.
 * GameMap keeps the fixed bricks, score and level, and GameBlock the falling piece. Key presses,
 * ticks and soft commands change state through synchronized methods. Reaching a round's score
 * hands a next-round splash to UIController and leaves nState at GAME_INIT, so the next round is
 * built when this canvas is shown again.
 */
package altalor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class AltaLorDisplayable extends GameCanvas implements Runnable,
    CommandListener {
  public static final String WAP_BROWSER = "http://wap.game.example/";
  private UIController controller;
  private Command startCommand;
  private Command exitCommand;
  private Command pauseCommand;
  /**
   * Current phase, one of the GAME_* values; paintCanvas acts on it each tick.
   */
  protected int nState;
  protected GameBlock block;
  protected GameMap map;
  protected volatile Thread thread;
  /**
   * Ticks since the piece last fell; reaching nSpeed drops it one row and restarts the count at 0.
   */
  protected int nCount;
  protected int nSpeed;
  protected final int GAME_INIT = 0;
  protected final int GAME_RUN = 1;
  protected final int GAME_SUSPEND = 3;
  protected final int GAME_OVER = 4;
  protected final int GAME_NEXT_ROUND = 5;
  private static int mainWidth;
  private static int mainHeight;
  public static int GAMEAREA_X;
  public static int GAMEAREA_Y;
  public static int BRICK_WIDTH;
  public static final int BACKGROUND = 0x000000;
  private Graphics graphics;

  public AltaLorDisplayable(UIController controller) {
    super(false);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    this.controller = controller;
    graphics = getGraphics();
    map = new GameMap();
    block = new GameBlock(map);
    //设置系统命令键
    startCommand = new Command("开始", Command.SCREEN, 1);
    pauseCommand = new Command("暂停", Command.SCREEN, 1);
    exitCommand = new Command("退出", Command.EXIT, 0);
    // Only one of pause and start is attached at a time; commandAction and the game-over screen
    // swap them.
    addCommand(pauseCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    //线程初始化
    thread = new Thread(this);
    //运行线程
    thread.start();
  }

  private void jbInit() throws Exception {
    //画面分辨率
    mainWidth = getWidth();
    mainHeight = getHeight();
    int nSize = (mainWidth <= mainHeight) ? mainWidth : mainHeight;
    //根据画面的分辨率设置每个图块的长度与宽度以及游戏区域的大小
    //必须是16的倍数为最佳结果
    for (; nSize >= 0; nSize--) {
      if (nSize % 16 == 0) {
        break;
      }
    }
    BRICK_WIDTH = nSize / 16;
    GAMEAREA_X = (mainHeight - nSize) / 2;
    GAMEAREA_Y = (mainHeight - nSize) / 2;
    //设置游戏状态为初始化
    nState = GAME_INIT;
  }

  //声明一个静态的方法，将画布清除，刷上背景色
  public static void Clear(Graphics g) {
    // Fills the whole canvas, then all but a one-pixel edge with BACKGROUND, leaving a frame like
    // the one on the game-over screen.
    g.setColor(16777215);
    g.fillRect(0, 0, mainWidth, mainHeight);
    g.setColor(BACKGROUND);
    g.fillRect(1, 1, mainWidth - 2, mainHeight - 2);
  }

  //线程在这里运行
  public void run() {
    // Exit clears thread, which ends the loop.
    while (thread != null) {
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      // The game stands still after exit and while another screen, such as a round's splash, is shown.
      if (thread == null || !isShown()) {
        continue;
      }
      keyPressedState();
      paintCanvas(graphics);
      // Outside the lock: flushGraphics waits for the event thread, which may be waiting in keyPressed.
      flushGraphics();
    }
  }

  //这是对与按键事件处理表，当精灵在非正常情况下不能进行下面的操作
  protected synchronized void keyPressed(int keyCode) {
    // Handles single presses, so one press rotates or shifts once, only in GAME_RUN and only when
    // GameBlock's check allows it; synchronization keeps it from moving the piece halfway through
    // paintCanvas.
    short bDirection;
    int gameAction = getGameAction(keyCode);
    if (nState == GAME_RUN) {
      switch (gameAction) {
        //旋转
        case Canvas.UP:
        case Canvas.FIRE:
          if (block.checkRot()) {
            block.rotBlock();
          }
          break;
        //左移
        case Canvas.LEFT: {
          bDirection = 1;
          if (block.checkMove(bDirection)) {
            block.move(bDirection);
          }
        }
        break;
        //右移
        case Canvas.RIGHT: {
          bDirection = 2;
          if (block.checkMove(bDirection)) {
            block.move(bDirection);
          }
        }
        default:
      }
    }
  }

  /**
   * Polls the held state each tick, so keeping down pressed drops the piece a row per tick on top
   * of the timed fall.
   */
  public synchronized void keyPressedState() {
    int keyState = getKeyStates();
    if ( (keyState & GameCanvas.DOWN_PRESSED) != 0) {
      switch (nState) {
        case GAME_RUN: {
          if (block.checkDown()) {
            //手动下落
            block.down();
          }
          break;
        }
      }
    }
  }

  public synchronized void paintCanvas(Graphics g) {
    switch (nState) {
      case GAME_INIT:
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, mainWidth, mainHeight);
        // map.init raises the level by one and zeroes the score, so a new game at level 0 starts
        // at level 1.
        map.init();
        map.paint(g);
        block.init();
        block.drawBlock(g);
        block.drawNextBlock(g);
        nCount = 0;
        // Ticks per automatic fall: levels 1 to 4 give 8, 6, 4 and 2, about 400, 300, 200 and 100
        // ms.
        nSpeed = 10- map.getLevel()*2;
        nState = GAME_RUN;
        break;
      case GAME_RUN:
        nCount++;
        if (nCount >= nSpeed) {
          if (block.checkDown()) {
            //自动下落
            block.down();
            block.paint(g);
          }
          else {
            // Read before fixBlock so map.check scans the rows where the piece landed.
            int y = block.getYBrick();
            block.paint(g);
            block.fixBlock();
            if (map.check(g, y)) {
              map.repaintMap(g);
            }
            block.init();
            //如果精灵y轴位置小于0，说明已经到顶部，游戏结束
            if (block.getYBrick() < 0) {
              nState = GAME_OVER;
            }
            block.drawBlock(g);
            block.drawNextBlock(g);
          }
          nCount = 0;
        }
        else {
          block.paint(g);
        }

       // Checked every tick against the current level's threshold, e.g. 500 points for level 1.
       if (map.getScore() >= map.getLevelScore(map.getLevel())) {
    	  if(map.getLevel()>map.getMaxLevel()){
    		  nState = GAME_OVER;
    	  }
    	  else
         //进入下一关
          nState = GAME_NEXT_ROUND;
       }
       break;
       
      case GAME_SUSPEND:
      break;
      // Redrawn each tick until start is chosen; text is centred 8 bricks in, the middle of the
      // play square.
      case GAME_OVER:
      g.setColor(255, 255, 255);
       g.fillRect(0, 0, getWidth(), getHeight());
       //恢复背景颜色
       g.setColor(BACKGROUND);
       // 使用背景颜色填充相框内的区域
       g.fillRect(1, 1, mainWidth - 2, mainHeight - 2);
      //显示游戏结束以及信息
      g.setColor(255, 0, 0);
      //设置字体
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                             Font.STYLE_BOLD,
                             Font.SIZE_LARGE));
      g.drawString("游戏结束!", GAMEAREA_X + 8 * BRICK_WIDTH,
                   GAMEAREA_Y + 4 * BRICK_WIDTH,
                   Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("更多精彩请访问:", GAMEAREA_X + 8 * BRICK_WIDTH,
                   GAMEAREA_Y + 20 + 4 * BRICK_WIDTH,
                   Graphics.BASELINE | Graphics.HCENTER);
      g.drawString(WAP_BROWSER, GAMEAREA_X + 8 * BRICK_WIDTH,
                   GAMEAREA_Y + 40 + 4 * BRICK_WIDTH,
                   Graphics.BASELINE | Graphics.HCENTER);
               removeCommand(pauseCommand);
               addCommand(startCommand);
      break;
      case GAME_NEXT_ROUND:
    	  // Shows level + 1 because map.init, run at the following GAME_INIT, is what raises the
    	  // level.
    	  StringBuffer str = new StringBuffer("Level "+(map.getLevel()+1));
    	  Splash nr = new Splash(controller,str);
    	  controller.setNextRoundSplash(nr);
    	  controller.handleEvent(UIController.EventID.EVENT_NEXTROUND);
    	  nState = GAME_INIT;
    	  break;
    }
  }

  /**
   * Start after a game over sets the level to 0 so GAME_INIT begins again at level 1; otherwise it
   * resumes from the pause.
   */
  public synchronized void commandAction(Command command, Displayable displayable) {
    if (command == startCommand) {
      if (nState == GAME_OVER) {
    	map.setLevel(0);
        nState = GAME_INIT;
      }
      else {
        nState = GAME_RUN;
      }
      removeCommand(startCommand);
      addCommand(pauseCommand);
    }
    else if (command == pauseCommand) {
      nState = GAME_SUSPEND;
      removeCommand(pauseCommand);
      addCommand(startCommand);
    }
    else if (command == exitCommand) {
      // Clearing thread ends the run loop before the controller shuts the MIDlet down.
      thread = null;
      controller.handleEvent(UIController.EventID.EVENT_EXIT);
    }
  }
}
