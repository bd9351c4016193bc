/*
 * Holds the play grid of 16 rows by 20 columns, where 0 is empty, walls are 8 and any nonzero cell
 * is drawn with style value - 1, together with per-row occupancy flags, the score and the level.
 * init rebuilds the walls for a round, setData records landed bricks, check clears full rows and
 * scores them, and repaintMap then drops the rows above into the gaps. Each change is painted
 * straight onto the given Graphics using AltaLorDisplayable's static layout, instead of redrawing
 * the whole grid.
 */
package altalor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameMap
{
    //定义由图块数组构成的游戏地图的大小
    public static final short MAP_COL = 20;
    public static final short MAP_ROW = 16;

    //定义游戏地图数组与每一行是否有图块的变量
    protected int[][] mapData;
    /**
     * True when a row holds any brick; the bottom wall row stays true, which keeps repaintMap's
     * downward search inside the array.
     */
    protected boolean[] mapBlockExist;

    //定义游戏级别相关的变量
    private int nScore;
    /**
     * Starts at 0 and is raised by each init, so the first round played is level 1.
     */
    private int nLevel;
    private int nMaxLevel = 4; //最高级别
    /**
     * Indexed by level - 1: level 1 needs 500 points, level 4 needs 5000.
     */
    private final int[] nScoreofLevel = {500,1000,2000,5000};//过关分数
    
    //定义paint到屏幕上的字体
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
                                                 Font.STYLE_PLAIN,
                                                 Font.SIZE_LARGE);

    public GameMap()
    {
        // Arrays are [row][column]: 16 rows of 20 cells.
        mapData = new int[MAP_ROW][MAP_COL];
        mapBlockExist = new boolean[MAP_ROW];
        nLevel = 0;
    }
    //初始化游戏地图
    public void init()
    {   nScore = 0;
        // Each round start raises the level; commandAction in AltaLorDisplayable sets it back to 0
        // for a new game.
        nLevel++;
        //初始化整个地图图块
        for(int i = 0; i < MAP_ROW; i++)
        {
            for (int j = 0; j < MAP_COL; j++)
                 mapData[i][j] = 0;
            mapBlockExist[i] = false;
        }
        //构造最左边与最右边边界，这是两竖排图块
        for(int i = 0; i < MAP_ROW; i++)
        {
            // Columns 0 and MAP_COL - 1 become walls on every row.
            mapData[i][0] = 8;
            mapData[i][MAP_COL - 1] = 8;
        }
        //构造最下底边界，这是一横排图块
        for(int i = 0; i < MAP_COL - 1; i++)
        {
            // The loop stops at MAP_COL - 2, but the right-wall loop has already filled the last
            // cell.
            mapData[MAP_ROW - 1][i] = 8;
        }
        // Only the wall row is flagged; rows 0 to 14 start empty.
        mapBlockExist[MAP_ROW - 1] = true;
    }
    //获取游戏地图指定位置上的图块类型
    public int getData(int x, int y)
    {
        // x is the column and y the row.
        return mapData[y][x];
    }
    //获取当前关卡
    public int getLevel()
    {
        return nLevel;
    }
    //设置当前关卡
    public void setLevel(int level)
    {
       nLevel = level;
    }
    //获取最高关卡
    public int getMaxLevel()
    {
        return nMaxLevel;
    }
    //获取指定关卡的过关分数
    public int getLevelScore(int level)
    {
        // Levels are 1-based; above nMaxLevel it returns -1, which any score meets.
        if(level>nMaxLevel)
            return -1;
        return nScoreofLevel[level-1];
    }
    //获取计分
    public int getScore()
    {
        return nScore;
    }
    //设置游戏地图指定位置上的图块类型
    public void setData(int x, int y, int data)
    {
        // Negative coordinates, such as piece bricks still above the top row, are ignored.
        if(x >= 0 && y >= 0)
        {
            mapData[y][x] = data;
            // Flags the row as occupied so repaintMap treats it as a row that may move.
            mapBlockExist[y] = true;
        }
    }
    //将游戏地图数据以方块的形式展示在屏幕上
    public void paint(Graphics g)
    {
        //先刷新一下画布
        AltaLorDisplayable.Clear(g);
        //paint当前计分
        paintScore(g);
        //paint当前级别
        paintLevel(g);
        //然后遍历整个游戏地图画出游戏地图
        for(int i = 0; i < MAP_ROW; i++)
        {
            for(int j = 0; j < MAP_COL; j++)
            {
                // Only wall cells are drawn, since paint runs right after init when the grid holds
                // nothing else.
                if(mapData[i][j] ==8)
                    GameBlock.drawBrick(AltaLorDisplayable.GAMEAREA_X +
                                        j * AltaLorDisplayable.BRICK_WIDTH,
                                        AltaLorDisplayable.GAMEAREA_Y +
                                        i * AltaLorDisplayable.BRICK_WIDTH, g,7);
            }
        }
    }
    //检测哪几行是整行都有图块的，我们称之为行匹配
    public boolean check(Graphics g, int y)
    {   
    	boolean deleteFlag = false;
        boolean match;
        //从指定行开始最多检测四排，且不超过底边界
        int deletedRows = 0; //全部匹配的行数
        // Four rows cover the tallest piece starting at row y; the limit MAP_ROW - 1 keeps the
        // always-full bottom wall row out.
        int yRow = y+4;
         // E.g. y = 13 gives yRow 17, capped to 15, so rows 13 and 14 are scanned.
         if(yRow >= MAP_ROW - 1)
            yRow = MAP_ROW - 1;
        for(int i = y; i < yRow; i++)
        {
            // A row matches only when every cell between the walls is nonzero.
            match = true;
            //跳过两个墙所占据的图块
            for(int j = 1; j < MAP_COL - 1; j++)
            {
               if(mapData[i][j] == 0)
                  match = false;
            }
            //处理行匹配的过程
            if(match)
            {   deletedRows++;
                //将行匹配的行的标记状态变为false
                mapBlockExist[i] = false;
                //将行匹配的行从游戏地图中删除
                for(int j = 1; j < MAP_COL - 1; j++)
                    mapData[i][j] = 0;
                //画布上也删除这一排
                deleteRow(g, i);
                // Each further row cleared in the same call is worth 10 more than the last, so 1,
                // 2, 3 or 4 rows score 10, 30, 60 or 100 in total.
                deleteFlag = true;
                //计分
                if(deletedRows == 1)
                	nScore += 10;
                if(deletedRows == 2)
                	nScore += 20;
                if(deletedRows == 3)
                    nScore += 30;
                if(deletedRows == 4)
                	nScore += 40;
                //刷新计分
                paintScore(g);
            }
            
        }
        // Cleared rows are left empty here; the caller runs repaintMap to close the gaps.
        return deleteFlag;
    }
    //以块为单位重绘这一行
    public void drawBlock(Graphics g, int row)
    {
        // Skips the wall columns and empty cells; a cell value v is drawn with style v - 1.
        for(int j = 1; j < MAP_COL-1; j++)
        {
            if(mapData[row][j] != 0)
                GameBlock.drawBrick(AltaLorDisplayable.GAMEAREA_X +
                                j * AltaLorDisplayable.BRICK_WIDTH,
                                AltaLorDisplayable.GAMEAREA_Y +
                                row * AltaLorDisplayable.BRICK_WIDTH, g,
                                mapData[row][j]-1);
        }
    }

    //消除之后，将有块的行全部下移
    //搜索的时候是自下而上搜索，从倒数第二行开始，
    //因为要与其下面一行比较，否则越界。
    public void repaintMap(Graphics g)
    {
        // Scans upward from row 14 so a row moves only after those below have settled; e.g. with
        // rows 13 and 14 cleared, row 12 moves to 14, then row 11 to 13.
        for(int i = MAP_ROW - 2; i > 0; i--)
        {
            //如果当前行有图块，并且其下面一行没有图块，则将当前行下移
         if(mapBlockExist[i] && !(mapBlockExist[i + 1]) )
            {
             //下移到的目标行
             int tempRow = i+1;
             //如果下面还有空行则继续下移，最多下移四行
              if(!(mapBlockExist[i + 2]))
              {
            	  tempRow = i+2;
            	  if(!(mapBlockExist[i + 3]))
            	  {
            		  tempRow = i+3;
            		  // The search stops at four rows, the most check clears in one call.
            		  if(!(mapBlockExist[i + 4]))
            			  tempRow = i+4;
            	  }
              }
              //先画布上删除这一行
              deleteRow(g, i);
              //从游戏地图中删除这一行
               for(int j = 1; j < MAP_COL - 1; j++)
               {
                   // Copies the row into its target and empties the source, leaving the wall
                   // columns untouched.
                   mapData[tempRow][j] = mapData[i][j];
                   mapData[i][j] = 0;
               }
                mapBlockExist[i] = false;
                mapBlockExist[tempRow] = true;
                //在画布的新位置上重绘这一行
                drawBlock(g, tempRow);
            }
        }
    }

    //将游戏区域中指定的一行删除，在画布刷上背景色
    public void deleteRow(Graphics g, int row)
    {   g.setColor(AltaLorDisplayable.BACKGROUND);
        // Blanks columns 1 to MAP_COL - 2 of the row, so the wall bricks stay drawn.
        g.fillRect(AltaLorDisplayable.GAMEAREA_X +
                   AltaLorDisplayable.BRICK_WIDTH,
                   AltaLorDisplayable.GAMEAREA_Y +
                   row * AltaLorDisplayable.BRICK_WIDTH,
                   (MAP_COL - 2) * AltaLorDisplayable.BRICK_WIDTH,
                   AltaLorDisplayable.BRICK_WIDTH);
    }
    
    //将当前计分刷到屏幕上
    private void paintScore(Graphics g)
    {
    	// Clears a 4 by 3 brick box right of the grid first, so a shorter new number leaves no old
    	// digits behind.
    	g.setColor(AltaLorDisplayable.BACKGROUND);
        g.fillRect(AltaLorDisplayable.GAMEAREA_X +
  			 MAP_COL*AltaLorDisplayable.BRICK_WIDTH,
  			 AltaLorDisplayable.GAMEAREA_Y +
  			 (MAP_ROW/2)* AltaLorDisplayable.BRICK_WIDTH,
  			 AltaLorDisplayable.BRICK_WIDTH * 4,
  			 AltaLorDisplayable.BRICK_WIDTH * 3);
        //计分
    	g.setColor(0, 255, 0);
        //设置字体
        g.setFont(font);
        //打印分数
	    g.drawString("计分", 
                 AltaLorDisplayable.GAMEAREA_X +
        		 (MAP_COL+2)*AltaLorDisplayable.BRICK_WIDTH, 
        		 AltaLorDisplayable.GAMEAREA_Y +
	             (MAP_ROW/2)* AltaLorDisplayable.BRICK_WIDTH,
	             Graphics.BASELINE|Graphics.HCENTER);
	    g.setColor(255, 0, 0);
	    
		// The value sits two brick rows below its label.
		g.drawString(String.valueOf(nScore),
        		   AltaLorDisplayable.GAMEAREA_X +
        		   (MAP_COL+2)* AltaLorDisplayable.BRICK_WIDTH, 
                   AltaLorDisplayable.GAMEAREA_Y + 
                   (MAP_ROW/2 +2)* AltaLorDisplayable.BRICK_WIDTH,
                   Graphics.BASELINE|Graphics.HCENTER);
    }
    
    //将当前级别刷到屏幕上
    private void paintLevel(Graphics g)
    {
    	// Clears its own box, starting at row MAP_ROW / 2 + 2, before redrawing the level label
    	// and value.
    	g.setColor(AltaLorDisplayable.BACKGROUND);
        g.fillRect(AltaLorDisplayable.GAMEAREA_X +
                   MAP_COL*AltaLorDisplayable.BRICK_WIDTH,
                   AltaLorDisplayable.GAMEAREA_Y +
                    (MAP_ROW/2 + 2 )* AltaLorDisplayable.BRICK_WIDTH,
                    AltaLorDisplayable.BRICK_WIDTH * 4,
                    AltaLorDisplayable.BRICK_WIDTH * 3);
	    //级别
        g.setColor(0, 255, 0);
        //设置字体
        g.setFont(font);
        //打印级别
	    g.drawString("等级", 
                 AltaLorDisplayable.GAMEAREA_X +
	             (MAP_COL+2)*AltaLorDisplayable.BRICK_WIDTH, 
	             AltaLorDisplayable.GAMEAREA_Y +
	             (MAP_ROW/2 + 5)* AltaLorDisplayable.BRICK_WIDTH,
	             Graphics.BASELINE|Graphics.HCENTER);
	    g.setColor(255, 0, 0);
	    
		g.drawString(String.valueOf(nLevel),
        		   AltaLorDisplayable.GAMEAREA_X + 
        		   (MAP_COL+2)* AltaLorDisplayable.BRICK_WIDTH, 
                   AltaLorDisplayable.GAMEAREA_Y + 
                   (MAP_ROW/2 + 7)* AltaLorDisplayable.BRICK_WIDTH,
                   Graphics.BASELINE|Graphics.HCENTER);
    }
}
