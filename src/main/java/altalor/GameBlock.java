/*
 * Holds the falling piece as a shape index, a rotation and the map cell of its 4x4 box's top-left
 * corner, plus the index of the piece to come. Every move or turn is first tested by fits against
 * the map's cells, so callers pair checkMove, checkRot or checkDown with move, rotBlock or down.
 * fixBlock writes the landed piece into the map, and init then promotes the next piece. Drawing
 * remembers where the piece was last painted so paint can erase that spot before drawing the new
 * one.
 */
package altalor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The falling piece: one of seven four-brick shapes in a 4x4 box with four rotations, placed on
 * the GameMap by the box's top-left cell, and the next piece shown beside the field.
 */
public class GameBlock
{
    //七种方块（类型0到6），每种四个旋转状态；每个十六进制位是4x4方框的一行，最高位在左
    private static final int[][] SHAPES = {
        {0x0F00, 0x2222, 0x00F0, 0x4444}, //I
        {0x6600, 0x6600, 0x6600, 0x6600}, //O
        {0x4E00, 0x4640, 0x0E40, 0x4C40}, //T
        {0x6C00, 0x4620, 0x06C0, 0x8C40}, //S
        {0xC600, 0x2640, 0x0C60, 0x4C80}, //Z
        {0x8E00, 0x6440, 0x0E20, 0x44C0}, //J
        {0x2E00, 0x4460, 0x0E80, 0xC440}  //L
    };
    //各类型图块的颜色，类型7是墙
    private static final int[] COLORS = {0x00FFFF, 0xFFFF00, 0xA000F0, 0x00FF00,
                                         0xFF0000, 0x0000FF, 0xFFA000, 0x808080};

    private GameMap map;
    private Random random = new Random();
    //当前方块的类型、旋转状态与方框左上角在地图上的位置
    private int type;
    private int rot;
    private int x;
    private int y;
    private int nextType;
    //上次画出方块的位置，paint时先擦除
    private int drawnX;
    private int drawnY;
    private int drawnRot;

    public GameBlock(GameMap map)
    {
        this.map = map;
        // nextInt can be negative and Java's remainder keeps the sign, so the value lies in -6..6
        // before Math.abs folds it into 0..6.
        nextType = Math.abs(random.nextInt() % SHAPES.length);
    }
    //下一个方块成为当前方块，从游戏区域顶部中间进入
    public void init()
    {
        type = nextType;
        nextType = Math.abs(random.nextInt() % SHAPES.length);
        rot = 0;
        x = (GameMap.MAP_COL - 4) / 2;
        y = 0;
        //放不下时返回负的行号，游戏结束
        if (!fits(x, y, rot))
            y = -1;
    }
    //方块t在旋转状态r下，4x4方框的第i格（按行数）是否有图块
    private static boolean hasBrick(int t, int r, int i)
    {
        // Cell i sits at column i % 4 and row i / 4; for i = 5 the mask is 0x8000 >> 5 = 0x0400,
        // the second bit of the second nibble, so column 1 of row 1.
        return (SHAPES[t][r] & (0x8000 >> i)) != 0;
    }
    //方块在指定位置与旋转状态下的每个图块是否都落在空格上
    private boolean fits(int bx, int by, int r)
    {
        for (int i = 0; i < 16; i++)
        {
            if (!hasBrick(type, r, i))
                continue;
            int cx = bx + i % 4;
            int cy = by + i / 4;
            // A brick outside the map, including in a negative row, or on any non-zero cell, walls
            // included, rejects the placement; only empty cells hold 0.
            if (cx < 0 || cx >= GameMap.MAP_COL || cy < 0 || cy >= GameMap.MAP_ROW
                || map.getData(cx, cy) != 0)
                return false;
        }
        return true;
    }
    public boolean checkRot()
    {
        return fits(x, y, (rot + 1) % 4);
    }
    public void rotBlock()
    {
        rot = (rot + 1) % 4;
    }
    //1为左移，2为右移
    public boolean checkMove(short direction)
    {
        return fits(direction == 1 ? x - 1 : x + 1, y, rot);
    }
    public void move(short direction)
    {
        // move, rotBlock and down change the position without checking, so the caller must get
        // true from the matching check first.
        x += (direction == 1) ? -1 : 1;
    }
    public boolean checkDown()
    {
        return fits(x, y + 1, rot);
    }
    public void down()
    {
        y++;
    }
    public int getYBrick()
    {
        return y;
    }
    //将方块固定到游戏地图中
    public void fixBlock()
    {
        for (int i = 0; i < 16; i++)
        {
            // Stores type + 1 so a landed brick is never 0, which fits treats as empty; there are
            // no bounds checks, so the piece must have passed fits where it now stands.
            if (hasBrick(type, rot, i))
                map.setData(x + i % 4, y + i / 4, type + 1);
        }
    }
    //在指定像素位置画一个图块
    public static void drawBrick(int x, int y, Graphics g, int type)
    {
        g.setColor(COLORS[type]);
        g.fillRect(x, y, AltaLorDisplayable.BRICK_WIDTH, AltaLorDisplayable.BRICK_WIDTH);
        g.setColor(AltaLorDisplayable.BACKGROUND);
        // The outline is drawn in the background colour one pixel inside the square, because
        // drawRect covers width + 1 pixels, leaving a gap between neighbouring bricks.
        g.drawRect(x, y, AltaLorDisplayable.BRICK_WIDTH - 1, AltaLorDisplayable.BRICK_WIDTH - 1);
    }
    //在地图格(bx, by)处画出或擦除一个方块
    private static void drawShape(Graphics g, int t, int r, int bx, int by, boolean clear)
    {
        for (int i = 0; i < 16; i++)
        {
            if (!hasBrick(t, r, i))
                continue;
            // Map cell (bx + column, by + row) becomes pixels by scaling by BRICK_WIDTH from the
            // field's top-left corner.
            int px = AltaLorDisplayable.GAMEAREA_X + (bx + i % 4) * AltaLorDisplayable.BRICK_WIDTH;
            int py = AltaLorDisplayable.GAMEAREA_Y + (by + i / 4) * AltaLorDisplayable.BRICK_WIDTH;
            if (clear)
            {
                g.setColor(AltaLorDisplayable.BACKGROUND);
                g.fillRect(px, py, AltaLorDisplayable.BRICK_WIDTH, AltaLorDisplayable.BRICK_WIDTH);
            }
            else
                drawBrick(px, py, g, t);
        }
    }
    //擦除上次画出的方块，再在当前位置画出
    public void paint(Graphics g)
    {
        // The old cells must be erased before drawing, since the old and new shapes usually
        // overlap and a later erase would wipe bricks just drawn.
        drawShape(g, type, drawnRot, drawnX, drawnY, true);
        drawBlock(g);
    }
    //在当前位置画出方块并记住这个位置
    public void drawBlock(Graphics g)
    {
        drawShape(g, type, rot, x, y, false);
        drawnX = x;
        drawnY = y;
        drawnRot = rot;
    }
    //在计分上方、游戏区域右侧画出下一个方块
    public void drawNextBlock(Graphics g)
    {
        g.setColor(AltaLorDisplayable.BACKGROUND);
        g.fillRect(AltaLorDisplayable.GAMEAREA_X + GameMap.MAP_COL * AltaLorDisplayable.BRICK_WIDTH,
                   AltaLorDisplayable.GAMEAREA_Y + AltaLorDisplayable.BRICK_WIDTH,
                   AltaLorDisplayable.BRICK_WIDTH * 4, AltaLorDisplayable.BRICK_WIDTH * 4);
        // The preview uses rotation 0 at map column MAP_COL, just past the field's right edge, and
        // row 1, inside the square cleared just above.
        drawShape(g, nextType, 0, GameMap.MAP_COL, 1, false);
    }
}
