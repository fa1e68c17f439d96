/*
 * Draws a framed 100x100 panel at (10,10) once setup has loaded the icon and picked layout values
 * for GameConfig.mode. In modes 0, 9 and 11 the panel shows a blinking icon and one or two "出口"
 * labels placed by scaleValue; any other mode shows the first hint message. The frame also draws a
 * strip from host.playScene.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameConfig;
import tools.GameTexts;
import tools.ImageClip;
import tools.Screen;
import tools.TextUtil;
import ui.game.GameScreen;

public final class ExitButton {
	public boolean visible = false;
    private int height = 0;
    private int width = 0;
    private int x = 0;
    private int y = 0;
	private int stageId = 0;
	private int variant = 0;
	private int anchorX = 0;	
	private int anchorY = 0;
	private int exitOffsetX = 0;
	private int exitOffsetY = 0;
	private int altExitX = 0;
	private int altExitY = 0;
	private Image icon = null;
    public GameScreen host = null;
    /**
     * One row each for modes 0, 9 and 11, in that order. The first two entries are the divisors
     * anchorX and anchorY and the following pairs are label offsets, so row 0, with four entries,
     * has no second label.
     */
    private int layouts[][] = {
    		{ 81, 39,7,0},
    		{ 55, 115,0,86,16,114},
    		{ 60, 115,60,88,60,68}};

    public ExitButton(GameScreen host)
	{
		this.host = host;
	}
    
	public final void paint(Graphics g)
	{
		if (this.visible)
		{
			drawFrame(g);
			drawExitLabel(g);
		}
	}
    
	private void drawFrame(Graphics g)
    {
        g.setColor(0);
        g.drawRect(this.x - 5, this.y - 5, this.width + 10, this.height + 10);
        g.setColor(10322788);
        g.drawRect(this.x - 3, this.y - 3, this.width + 6, this.height + 6);
        g.setColor(0);
        g.fillRect(this.x - 2, this.y - 2, this.width + 4, this.height + 4);
        g.setColor(13808002);
        g.drawRect(this.x - 2, this.y - 2, this.width + 4, this.height + 4);
        //在屏幕右下角绘制
		ImageClip.drawStrip(g,this.host.playScene.centerIcon,4,
				29,15,Screen.width - 29,Screen.height - 15);			
    }
	
	private final void drawExitLabel(Graphics g)
	{
		if (GameConfig.mode == 0)
		{			
			//每8帧有一帧不绘制图标，形成闪烁
			if(GameScreen.frame % 8 != 0)
				ImageClip.drawStrip(g,this.icon,0,20,13,this.x - 2 - 10+
						scaleValue(this.width - 4, this.stageId, this.anchorX),
				   this.y - 2 - 6+
				   scaleValue(this.height + 4 - 8, this.variant, this.anchorY));
			g.setColor(-1);
			g.setFont(TextUtil.font);
			// With mode 0 values and width 100, x = 8 + 7*96/81 + 2 = 18 (7*96/81 truncates to 8),
			// and y = 8 + 0 + 2 = 10 because exitOffsetY is 0.
			g.drawString( "出口",this.x - 2+
					scaleValue(this.width - 4, exitOffsetX, this.anchorX) + 2,
					this.y - 2 + scaleValue(this.width - 4, exitOffsetY, this.anchorY) + 2,0);
		}
		else if (GameConfig.mode == 9 || GameConfig.mode == 11)
		{
			if(GameScreen.frame % 8 != 0)
				ImageClip.drawStrip(g,this.icon,0,20,13,this.x - 2 - 10+
						scaleValue(this.width - 4, this.stageId, this.anchorX),
				   this.y - 2 - 6+
				   scaleValue(this.height + 4 - 8, this.variant, this.anchorY));
			g.setColor(-1);
			g.setFont(TextUtil.font);
			g.drawString( "出口",this.x - 2+
					scaleValue(this.width - 4, exitOffsetX, this.anchorX) + 2,
					this.y - 2 + scaleValue(this.width - 4, exitOffsetY, this.anchorY) + 2,0);
			// Mode 9 example: altExitX 16 gives 16*96/55 = 27, and altExitY 114 gives 114*96/115 =
			// 95, so the second label sits at (37, 105).
			g.drawString( "出口",this.x - 2+
					scaleValue(this.width - 4, altExitX, this.anchorX) + 2,
					this.y - 2 + scaleValue(this.width - 4, altExitY, this.anchorY) + 2,0);
		}
		else
		{
			g.setColor(-1);
			g.setFont(TextUtil.font);
			// With x at 10 and width 100, x + 50 is the panel's middle column, and HCENTER centres
			// the hint on it.
			g.drawString(GameTexts.hintMessages[0], this.x + 50, this.y + 50, Graphics.TOP|Graphics.HCENTER);
		}
	}
	
	/**
	 * 按比例缩放数值：origin * additional / factor
	 * 
	 * @param origin 原始值
	 * @param additional 附加值
	 * @param factor 缩放因子
	 * @return 缩放后的值
	 */
	private static int scaleValue(int origin, int additional, int factor)
	{
		// The two 1000000L factors cancel, so the result is additional*origin/factor in long
		// division, truncated toward zero. A factor of 0 throws ArithmeticException.
		return (int)(additional * origin * 1000000L / (factor * 1000000L));
	}
	
    /**
     * visible is not cleared here, so paint must not run on a visible panel after release, since
     * drawFrame reads host.
     */
    public final void release()
    {
        this.icon = null;
        this.host = null;
        System.gc();
    }
        
    /**
     * 初始化出口面板的图标、尺寸、位置以及各模式下的布局参数
     * @param stageId 图标横向位置参数
     * @param variant 图标纵向位置参数
     */
    public final void setup(int stageId, int variant)
    {
    	this.stageId = stageId;
    	this.variant = variant;
    	this.icon =  TextUtil.loadImage("/ui/head_2.png"); 
		this.width = 100;
		this.height = 100;
		this.x = 10;
		this.y = 10;
		
        if( GameConfig.mode == 0
        		|| GameConfig.mode == 9
        		|| GameConfig.mode == 11)
        {
	        if( GameConfig.mode == 0)
	        {
	        	this.anchorX = layouts[0][0];
	            this.anchorY = layouts[0][1];
	            this.exitOffsetX = layouts[0][2];
	            this.exitOffsetY = layouts[0][3];
	        }
	        else if( GameConfig.mode == 9)
	        {
	        	this.anchorX = layouts[1][0];
	            this.anchorY = layouts[1][1];
	            this.exitOffsetX = layouts[1][2];
	            this.exitOffsetY = layouts[1][3];
	            this.altExitX = layouts[1][4];
	            this.altExitY = layouts[1][5];
	        }
	        else if( GameConfig.mode == 11)
	        {
	        	this.anchorX = layouts[2][0];
	            this.anchorY = layouts[2][1];
	            this.exitOffsetX = layouts[2][2];
	            this.exitOffsetY = layouts[2][3];
	            this.altExitX = layouts[2][4];
	            this.altExitY = layouts[2][5];
	        }
        }
        
        //显示出口面板
        this.visible = true;
    }
}
