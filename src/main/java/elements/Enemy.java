/*
 * Moves, draws and loads one map enemy. readFrom takes a record from a stream and sets the
 * position, type, collision box, starting frame sequence and event code lists, which the update
 * methods and paint then use. Each tick, one update overload steps the enemy by its velocity,
 * undoes the step if it hits the map's collision layer, and uses cooldown and homeX/homeY to
 * decide when to draw a new random direction. The chasing overload also steers toward a given
 * sprite and sets the facing flags, so a blocked direction is skipped on the next tick. paint
 * draws the body, hint marker, bullets or special effect and advances the frame and flash
 * counters.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ImageClip;
import tools.TextUtil;
import ui.game.GameScene;
import ui.game.SpriteSheet;

/**
 * update(TileMap2, Sprite) chases a sprite within 8 cells and otherwise patrols around homeX/homeY;
 * update(TileMap2) only patrols.
 */
public final class Enemy extends Sprite
{
    /**
     * Multiplied by cellSize to get the pixel distance from homeX/homeY that ends a patrol leg;
     * update(TileMap2) also uses it to decide whether the enemy moves and animates at all.
     */
    public int patrolRadius          = 0;      // 巡逻范围半径（单位：格子）
  
    public String[] codes            = null;   // 事件代码列表
    public UnitStats pattern            = null;   // kind >= 100 时创建
    public String[] codesB           = null;   // 事件代码列表B
    public String[] codesC           = null;   // 事件代码列表C
    public String[] codesD           = null;   // 事件代码列表D
    public String[] codesE           = null;   // 事件代码列表E
    public String[] codesF           = null;   // 事件代码列表F
    public String codeName           = null;   // 事件代码
    public int kind                  = 0;      // 怪物类型
    /**
     * Ticks since the last direction pick; 0 means a new random direction is drawn on the next
     * patrol step, and a wall hit sets it to 16 so the check at the end of the update resets it.
     */
    public int cooldown              = 0;      // 移动步数计数
    public int variant               = 0;

    public int velocityX             = 0;
    public int velocityY             = 0;
    /**
     * 0 up, 1 down, 2 left, 3 right, as the velocity switches in both update methods show; also
     * indexes walkFrames and patrolFrames.
     */
    public int direction             = 1;
    
    public boolean hit               = false;
    public boolean visible           = false;  // 目标是否在附近

    public boolean facingUp          = false;  // 向上移动受阻
    public boolean facingDown        = false;  // 向下移动受阻
    public boolean facingLeft        = false;  // 向左移动受阻
    public boolean facingRight       = false;  // 向右移动受阻

    public boolean touched           = false;
    public boolean locked            = false;
    
    public boolean sparkling         = false;  // 是否绘制炮弹效果
    public boolean active            = true;
    public boolean dead              = false;
    
    public boolean special           = false;  // 是否为特殊战斗效果

    public boolean showHint          = false;

    /**
     * Counts bullet frames in paint; the body is drawn only while this is below 4.
     */
    public int frame = 0;  // 动画帧

    /**
     * -1 means idle; a value of 0 or more is advanced by each non-special paint until it passes 6.
     */
    public int flashTimer            = -1;     // 计时器
    public int colorIndex = -1;

    /**
     * One sheet shared by all enemies, drawn only for special enemies in paint.
     */
    public static SpriteSheet   animation   = new SpriteSheet("mofa1");

    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    public final static Image            bulletImage   = TextUtil.loadImage("/game/pao.png");
    public final static Image            effectImage   = TextUtil.loadImage("/game/texiao.png");
    public final static Image missionImage = TextUtil.loadImage("/game/mission.png");

    public Enemy(Image image, int frameW, int frameH)
    {
        super(image, frameW, frameH);
    }
    
    /** 寻敌 */
    public final void update(final TileMap2 map, Sprite sprite)
    {
        // Adds the scroll offset (pixel remainder plus whole scrolled tiles times cellSize) to the
        // sprite's position and tests a square of 8 cells on each side, bounds excluded; with a
        // cellSize of 16 the sprite must be less than 128 px away on both axes.
        if(sprite.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize < x + TileMap2.cellSize * 8
                && sprite.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize > x - TileMap2.cellSize * 8
                && sprite.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize < y + TileMap2.cellSize * 8
                && sprite.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize > y - TileMap2.cellSize * 8) {

            visible = true;

            // Horizontal pursuit wins over vertical: right, then left, then up, then down, each
            // skipped when its facing flag says the last try that way hit a wall.
            if(!facingRight && sprite.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize > x)
            {
                // 向右寻敌
                if(direction != 3 || frameSeq.length == frameCount)
                {
                    direction = 3;
                    setSequence(Sprite.walkFrames[3]);
                }
                velocityX = 3;
                velocityY = 0;
            }
            else if(!facingLeft && sprite.x + TileMap2.scrollPixelX + TileMap2.scrollTileX * TileMap2.cellSize < x)
            {
                // 向左寻敌
                if(direction != 2 || frameSeq.length == frameCount)
                {
                    direction = 2;
                    setSequence(Sprite.walkFrames[2]);
                }
                velocityX = -3;
                velocityY = 0;
            }
            else if(!facingUp && sprite.y + TileMap2.scrollPixelY + TileMap2.scrollTileY * TileMap2.cellSize < y - 12)
            {
                // 向上寻敌
                if(direction != 0 || frameSeq.length == frameCount)
                {
                    direction = 0;
                    setSequence(Sprite.walkFrames[0]);
                }
                velocityX = 0;
                velocityY = -3;
            }
            else if(!facingDown)
            {
                // 向下寻敌
                if(direction != 1 || frameSeq.length == frameCount)
                {
                    direction = 1;
                    setSequence(Sprite.walkFrames[1]);
                }
                velocityX = 0;
                velocityY = 3;
            }

            // All flags are cleared before the step, so a block lasts one tick; after a collision
            // only the flag for the current direction is set again.
            facingUp = false;
            facingDown = false;
            facingLeft = false;
            facingRight = false;
            move(velocityX, velocityY);
            // A nonzero result from collides means the stepped box overlaps the collision layer,
            // so the step is undone and the enemy stays put this tick.
            if (collides(map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                move(-velocityX, -velocityY);
                switch (direction) {
                case 0:
                    facingUp = true;
                    facingDown = false;
                    facingLeft = false;
                    facingRight = false;
                    break;
                case 1:
                    facingUp = false;
                    facingDown = true;
                    facingLeft = false;
                    facingRight = false;
                    break;
                case 2:
                    facingUp = false;
                    facingDown = false;
                    facingLeft = true;
                    facingRight = false;
                    break;
                case 3:
                    facingUp = false;
                    facingDown = false;
                    facingLeft = false;
                    facingRight = true;
                    break;
                }
            }
            // Animation advances on even ticks only, half the update rate.
            if(GameScene.tick % 2 == 0) {
                nextFrame();
            }
        } else {
            // On the first tick after the target leaves the window, home moves to where the chase
            // ended, so patrolling centres there instead of on the old home.
            if (visible) {
                homeX = x;
                homeY = y;
            }
            visible = false;

            // 随机巡逻
            if (cooldown == 0) {
                // Draws a direction with TextUtil.random(0, 3) and sets a 3 px step on that axis.
                direction = TextUtil.random(0, 3);
                setSequence(Sprite.walkFrames[direction]);
                switch (direction) {
                    case 0:
                        velocityX = 0;
                        velocityY = -3;
                        break;
                    case 1:
                        velocityX = 0;
                        velocityY = 3;
                        break;
                    case 2:
                        velocityX = -3;
                        velocityY = 0;
                        break;
                    case 3:
                        velocityX = 3;
                        velocityY = 0;
                        break;
                }
            }

            move(velocityX, velocityY);
            if (collides(map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
                move(-velocityX, -velocityY);
                // 16 makes the ++cooldown check below reach 17 and reset to 0, so a blocked enemy
                // turns on the next tick.
                cooldown = 16;
            }

            if (GameScene.tick % 2 == 0) {
                nextFrame();
            }

            // With patrolRadius 0, one of x >= homeX or x <= homeX always holds on each axis, so
            // cooldown resets every tick and a new direction is drawn every tick. Otherwise the
            // reroll comes after 16 ticks, after a wall hit, or once both x and y are at least
            // patrolRadius cells from home.
            if (++cooldown >= 16
                    || ((x >= homeX + TileMap2.cellSize * patrolRadius || x <= homeX - TileMap2.cellSize * patrolRadius)
                    && (y >= homeY + TileMap2.cellSize * patrolRadius || y <= homeY - TileMap2.cellSize * patrolRadius))) {
                cooldown = 0;
            }
        }
    }   

    /** 随机巡逻 */
    public final void update(final TileMap2 map)  
    {
        // With patrolRadius 0 or less, no direction is drawn here, so the enemy keeps its current
        // velocity, which starts at 0.
        if (patrolRadius > 0 && cooldown == 0) {
            direction = TextUtil.random(0, 3);
            // Uses patrolFrames and a 2 px step, slower than the 3 px step of the chasing update.
            setSequence(Sprite.patrolFrames[direction]);
            switch (direction) 
            {
                case 0:
                    velocityX = 0;
                    velocityY = -2;
                    break;
                case 1:
                    velocityX = 0;
                    velocityY = 2;
                    break;
                case 2:
                    velocityX = -2;
                    velocityY = 0;
                    break;
                case 3:
                    velocityX = 2;
                    velocityY = 0;
                    break;
            }
        }

        move(velocityX, velocityY);
        if (collides(map.collisionLayer, TileMap2.cellSize, TileMap2.cellSize, 0, TileMap2.cellSize, 0) != 0) {
            move(-velocityX, -velocityY);
            // Same as in the chasing update: the check below wraps cooldown to 0 at once, forcing
            // a new direction next tick.
            cooldown = 16;
        }

        // kind 1 never animates here. patrolRadius above 0 animates every tick, patrolRadius 0
        // every third tick and only with an image, a negative one never.
        if(kind != 1 && ((patrolRadius == 0 && GameScene.tick % 3 == 0) ? image != null : patrolRadius > 0)){
            nextFrame();
        }

        // As in the chasing update, patrolRadius 0 makes the home test true every tick; with
        // radius 2 and cellSize 16, a leg ends once x and y are both 32 px or more from home.
        if(++cooldown >= 16 || ((x >= homeX + TileMap2.cellSize * patrolRadius || x <= homeX - TileMap2.cellSize * patrolRadius)
                && (y >= homeY + TileMap2.cellSize * patrolRadius || y <= homeY - TileMap2.cellSize * patrolRadius))) 
        {
            cooldown = 0;
        }
    } 
    
    public final void paint(Graphics g)
    {
        if(g == null) {
            throw new NullPointerException();
        }

        // Nothing is drawn until the sprite is loaded and has an image, and in that case
        // flashTimer and frame do not advance either.
        if(!loaded || image == null) {
            return;
        }
        // Special enemies draw only the effect sheet, for equipSlots[3] 18 or 19, and nothing
        // for other values; their flash timer does not advance.
        if(special){
            if(PlayerProgress.equipSlots[3] == 18){
                animation.draw(g
                        , x
                        , y + TileMap2.cellSize - offsetY
                        , colorIndex
                        , GameScene.tick % 8
                        , effectImage);
                return;
            }
            else if(PlayerProgress.equipSlots[3] == 19){
                animation.draw(g
                        , x
                        , y + TileMap2.cellSize - offsetY
                        , colorIndex
                        , GameScene.tick % 8
                        , effectImage);
                return;
            }
        }else{
            //画怪 frameOffsetX/Y 修正图片偏移
            if(frame < 4) {
                // The clip is a clipW by clipH window at the draw spot, and the whole sheet is
                // shifted by the current frame's offsets so only that frame shows inside it; y is
                // anchored to the cell bottom less offsetY.
                g.setClip(x, y + TileMap2.cellSize - offsetY, clipW, clipH);
                g.drawImage(image, x - frameOffsetX[frameSeq[frameIndex]], y + TileMap2.cellSize - offsetY - frameOffsetY[frameSeq[frameIndex]], Graphics.TOP | Graphics.LEFT);
            }

            // The hint marker floats about 20 px above the body and bobs by tick % 4, 0 to 3 px,
            // whenever GameScene.state is not 1.
            if(GameScene.state != 1 && showHint) {
                ImageClip.drawStrip(g, missionImage, 0, 6, 22, x + width/2 - 3, (y + TileMap2.cellSize - offsetY - 20) + GameScene.tick % 4);
            }

            if (sparkling && bulletImage != null) {
                // frame % 4 cycles the four 22 px bullet cells; the first bullet is lifted 11 px,
                // half its height, from the point offsetY/2 below the draw top.
                ImageClip.drawStrip(g, bulletImage,frame % 4, 22, 22, x, y + TileMap2.cellSize - offsetY + offsetY/2 - 11);
                // Kind 200, which gets the widest box in readFrom, draws six more bullets: rows 50
                // px apart at x + 24 and x + 78, with the third row at x + 24 and x + 48.
                if(kind == 200) {
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 24, this.y + 26 - this.offsetY);
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 78, this.y + 26 - this.offsetY);
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 24, this.y + 26 - this.offsetY + 50);
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 78, this.y + 26 - this.offsetY + 50);
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 24, this.y + 26 - this.offsetY + 100);
                    ImageClip.drawStrip(g, bulletImage, frame % 4, 22, 22, this.x + 48, this.y + 26 - this.offsetY + 100);
                }
                // frame only grows, one step every third tick while sparkling, so after four steps
                // the body stops being drawn.
                if(GameScene.tick % 3 ==0){
                    frame ++;
                }
            }

            if(flashTimer >= 0) {
                // Counts paints: from 0 it reaches 7 on the seventh paint and turns back to -1.
                if(++flashTimer > 6) {
                    flashTimer = -1;
                }
            }
        }
    }
    
    /** 移动一步并刷新动画 */
    public final void refresh()
    {
        // Unlike the update methods, this steps without any collision test or undo.
        move(velocityX, velocityY);
        nextFrame();
    }
    
    /** 从数据流中读取 */
    public final void readFrom(DataInputStream is) throws Exception
    {
        // The record is laid out as x and y cells as signed bytes scaled by cellSize, then kind,
        // patrolRadius, variant, six code lists and a final code byte, read in that order.
        setPosition(is.readByte() * TileMap2.cellSize, is.readByte() * TileMap2.cellSize);
        kind = is.readByte();
        // kind is read unsigned, 0..255, so types 200 and 201 fit; patrolRadius and variant stay
        // signed.
        if(kind < 0) {
            // For example, a stored byte of -56 becomes kind 200.
            kind += 256;
        }
        patrolRadius = is.readByte();
        variant = is.readByte();
        // Kind 5 keeps whatever collision box the sprite already has.
        if(kind != 5) {
            if(kind >= 100){
                pattern = new UnitStats(kind);
                if(kind == 200){
                    setCollisionBox(10, -10, 126, 40);
                    // Kind 200 starts facing left.
                    direction = 2;
                } else {
                    if(kind == 201){
                        setCollisionBox(0, 0, 87, 40);
                    } else{
                        setCollisionBox(3, 26, 22, 20);
                    }
                }
            } else {
                setCollisionBox(3, 26, 22, 18);
            }
        }
        
        // 根据类型和巡逻范围选择动画序列
        if(patrolRadius <= 0 && kind >= 200) {
            // Kinds of 200 and up with no patrol get no sequence; other kinds of 100 and up face
            // down in the walk set, and smaller patrolling kinds face down in the patrol set;
            // smaller kinds that do not patrol keep their current sequence.
            setSequence(null);
        }
        else if(kind >= 100){
            setSequence(Sprite.walkFrames[1]);
        }
        else if(patrolRadius > 0) {
            setSequence(Sprite.patrolFrames[1]);
        }
        
        // 读取事件码
        byte n = is.readByte();
        // Each list is a count byte, then that many signed bytes kept as decimal strings, so bytes
        // 2, 5, -3 give {"5", "-3"}; a negative count throws NegativeArraySizeException.
        codes = new String[n];
        for(int i = 0; i < n; i++){
            codes[i] = Integer.toString(is.readByte());
        }

        n = is.readByte();
        codesB = new String[n];
        for(int i = 0; i < n; i++) {
            codesB[i] = Integer.toString(is.readByte());
        }

        n = is.readByte();
        codesC = new String[n];
        for(int i = 0; i < n; i++){
            codesC[i] = Integer.toString(is.readByte());
        }

        n = is.readByte();
        codesD = new String[n];
        for(int i = 0; i < n; i++){
            codesD[i] = Integer.toString(is.readByte());
        }

        n = is.readByte();
        codesE = new String[n];
        for(int i = 0; i < n; i++){
            codesE[i] = Integer.toString(is.readByte());
        }

        n = is.readByte();
        codesF = new String[n];
        for(int i = 0; i < n; i++){
            codesF[i] = Integer.toString(is.readByte());
        }

        // The single code byte is also stored as a decimal string.
        codeName = Integer.toString(is.readByte());
    }

}
