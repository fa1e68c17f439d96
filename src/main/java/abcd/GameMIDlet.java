/*
 * Runs the MIDlet lifecycle. The first startApp hands off to a GameView splash. initGame reads the
 * screen size from a resource and builds the Game scene and the Display, which showScene,
 * resumeScene and pauseApp then use. Those three methods need initGame to have run first, because
 * they dereference scene or display.
 */
package abcd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.Screen;
import ui.game.GameView;

/**
 * 游戏主MIDlet类，继承自MIDlet
 * 负责游戏应用的生命周期管理（启动、暂停、销毁）和资源配置加载
 * 同时管理游戏场景（Game）的初始化与显示
 */
public class GameMIDlet extends MIDlet {
	/**
	 * Static, so it counts starts across the whole process; startApp only checks whether it is
	 * zero.
	 */
	public static int launchCount = 0;//默认值
	//游戏主场景对象
	private Game scene;
	//显示控制器（用于切换场景）
	private Display display;
	
	/**
	 * 应用启动方法（MIDlet生命周期核心方法之一）
	 * 首次启动时创建并启动游戏线程，非首次启动时显示游戏场景
	 */
	protected void startApp() {
		if(launchCount == 0) {
			//首次启动：创建游戏线程并启动
			new GameView(this, 0, 0).startSplash();
			launchCount++;//记录启动次数
		} else {
			//非首次启动：直接显示游戏场景
			this.showScene();
		}
	}

	//空实现（无需处理销毁逻辑）
	protected void destroyApp(boolean unconditional) {
	}
	
	/**
	 * 应用暂停方法（MIDlet生命周期核心方法之一）
	 * 应用切换到后台时调用，通知游戏场景已被隐藏
	 */
	protected void pauseApp() {
		this.scene.hideNotify();
	}
	
	/**
	 * 加载游戏配置
	 * 从资源文件 /scnb.png 中跳过文件头后读取屏幕宽高等配置信息
	 */
	private static void loadConfig() {
		InputStream inputStream = new Object().getClass().getResourceAsStream("/scnb.png");
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			//跳过20个字节
			dataInputStream.skip(20);
			String string;
			// Width is the first three characters of the UTF string and height is everything from
			// index 4 on. For example, "240x320" gives width 240, height 320, centerX 120 and
			// centerY 160. A width with other than three digits would be read wrongly.
			Screen.width = Integer.parseInt((string = dataInputStream.readUTF()).substring(0, 3));
			Screen.height = Integer.parseInt(string.substring(4, string.length()));
			Screen.centerX = Screen.width >> 1;
			Screen.centerY = Screen.height >> 1;
			dataInputStream.readUTF();
			String string2 = dataInputStream.readUTF();
			new StringBuffer().append(string2.substring(0, 1)).append(".").append(string2.substring(1, 2)).toString();
			string2.substring(2, 3).equals("1");
			string2.substring(3, string2.length());
			dataInputStream.readInt();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dataInputStream.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}
	
	/**
	 * 初始化游戏
	 * 1. 清空之前的游戏状态
	 * 2. 加载游戏配置
	 * 3. 创建新的游戏场景
	 * 4. 获取显示控制器
	 */
	public void initGame() {
		this.scene = null;
		this.display = null;
		// Runs before the Game is constructed, so Screen's size and centre fields are already set
		// when it is built.
		GameMIDlet.loadConfig();
		this.scene = new Game(this, "/id.d", -1);
		this.display = Display.getDisplay(this);
	}
	
	/**
	 * 显示游戏场景
	 */
	public void showScene() { 
		this.display.setCurrent(this.scene);
	}
	
	/**
	 * 重新初始化游戏
	 */
	public void restartGame() {
		this.initGame();
	}
	
	/**
	 * 恢复游戏场景
	 */
	public void resumeScene() {
		this.showScene();
	}
}
