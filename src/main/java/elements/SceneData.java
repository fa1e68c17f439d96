/*
 * Parses a scene resource into this object. After a "SceneB" header it reads tagged sections until
 * a "SceneE" tag. Interface, output, NPC and event sections go to the readers here, and dialog
 * sections go to Dialog. NPCs are kept by name and events by key. A tag that matches no prefix
 * consumes only its own string, so whatever follows it is read as the next tag.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import dialog.Dialog;
import tools.TextUtil;
import ui.game.GameView;

public final class SceneData
{
	/** 游戏角色 */
	public Hashtable npcs = null;
	/** 事件信息 */
	public Hashtable events = null;	
	
	public SceneData()
	{
		npcs = new Hashtable();
		events = new Hashtable();
	}
	
	public final void reset()
	{
		this.npcs.clear();		
		this.events.clear();
		this.interfaces = null;
		this.outputs = null;
		this.interfaceTargets = null;
	}
	
	/** 触发点 */
	public int[][] interfaces = null;
	/** 出口 */
	public int[][] outputs = null;
	
	/** 触发点的第一组附加数据 */
	public int[][] interfaceTargets = null;
	/** 触发点的第二组附加数据 */
	public int[][] interfaceExtras = null;
	
	public final void load(String path) throws Exception
	{
		InputStream inputStream = GameView.openResource(
			new Object().getClass(), path);
		//创建数据输入流	            
		DataInputStream dataInputStream = new DataInputStream(inputStream);

		String data = null;
		//检查文件标识
		if( !(data = dataInputStream.readUTF()).startsWith("SceneB") )
		{
			throw new IllegalStateException("scene file error");
		}
		
		// If the stream ends before a "SceneE" tag, readUTF throws and load passes the exception
		// on.
		for( ; !(data = dataInputStream.readUTF()).startsWith("SceneE"); )
		{
			if( data.startsWith("IInterfaceB") )//触发点
			{
				this.readInterfaces(dataInputStream);
			}
			else if( data.startsWith("OInterfaceB") )//出口
			{
				this.readOutputs(dataInputStream);
			}
			else if( data.startsWith("NPCB") )//NPC
			{
				readNpcs(dataInputStream);
			}
			else if( data.startsWith("DialogB") )//对话
			{
				Dialog.readDialogs(dataInputStream);
			}
			else if( data.startsWith("EventB") )//事件集
			{
				this.readEvents(dataInputStream);
			}
		}
		
		dataInputStream.close();
		System.gc();
	}
		
	private void readInterfaces(DataInputStream dis) throws Exception
	{
		// Counts and values are signed bytes, so each count must be between 0 and 127. For
		// example, the bytes 1, 4,5,6, 2, 10,11, 0 give one row {4,5,6,0,0} with targets {10,11}
		// and no extras. Columns 3 and 4 are never read and stay 0.
		this.interfaces = new int[dis.readByte()][5];
		this.interfaceTargets = new int[this.interfaces.length][];
		this.interfaceExtras = new int[this.interfaces.length][];
		
		for( int i = 0; i < this.interfaces.length; i++ )
		{
			this.interfaces[i][0] = dis.readByte();
			this.interfaces[i][1] = dis.readByte();
			this.interfaces[i][2] = dis.readByte();
			
			int n = dis.readByte();
			if( n == 0) 
			{
				this.interfaceTargets[i] = new int[0];
			} 
			else 
			{
				this.interfaceTargets[i] = new int[n];
				for( int j = 0; j < this.interfaceTargets[i].length; j++ )
				{
					this.interfaceTargets[i][j] = dis.readByte();
				}
			}
			
			int m = dis.readByte();
			if( m == 0) 
			{
				this.interfaceExtras[i] = new int[0];
			} 
			else 
			{
				this.interfaceExtras[i] = new int[m];
				for( int j = 0; j < this.interfaceExtras[i].length; j++ )
				{
					this.interfaceExtras[i][j] = dis.readByte();
				}
			}
		}
	}

	private void readOutputs(DataInputStream dis) throws Exception
	{
		this.outputs = new int[dis.readByte()][3];
		
		for( int i = 0; i < this.outputs.length; i++ )
		{
			this.outputs[i][0] = dis.readByte();
			// The middle value is stored one higher than it is used, so a stored 1 becomes 0.
			this.outputs[i][1] = dis.readByte() - 1;
			this.outputs[i][2] = dis.readByte();
		}
	}

	private void readNpcs(DataInputStream dis) throws Exception
	{
		int count = dis.readByte();
		String[] imageNames = new String[count];
		String[] names = new String[count];
		
		for( int i = 0; i < count; i++ )
		{
			names[i] = dis.readUTF().trim();
			imageNames[i] = dis.readUTF();
			// frameW is read as unsigned, so byte -56 becomes 200. frameH stays signed.
			int frameW = dis.readByte();
			byte frameH = dis.readByte();
			//按无符号字节处理
			if(frameW < 0)
				frameW += 256;
			
			Enemy npc = null;
			if( i != 0) 
			{
				//与之前的NPC使用相同资源时共用其图片
				for( int j = i - 1; j >= 0; j-- )
				{
					// Reuses the image of the nearest earlier NPC with the same image name, found
					// through that NPC's name in npcs. With images x.png, y.png, x.png, the third
					// NPC shares the first one's image, so only two files load. A repeated name
					// makes the lookup return whichever NPC was put last under it.
					if( imageNames[j].equals(imageNames[i]) )
					{
						Enemy npc2 = (Enemy)this.npcs.get(names[j]);
						npc = new Enemy(npc2.image, frameW, frameH);
						break;
					}
					else if( j == 0 )
					{
						// An image name of "Null" gives an NPC with no image instead of loading a
						// file.
						if( !imageNames[i].equals("Null") ) 
						{
							Image image = TextUtil.loadImage(
								new StringBuffer("/game/").append(imageNames[i]).toString());
							npc = new Enemy(image, frameW, frameH);
							break;
						}
						else
						{
							npc = new Enemy(null, frameW, frameH);
							break;
						}
					}
				}
			}
			else
			{
				if( !imageNames[i].equals("Null") ) 
				{
					Image image = TextUtil.loadImage(
						new StringBuffer("/game/").append(imageNames[i]).toString());
					npc = new Enemy(image, frameW, frameH);
				} 
				else 
				{
					npc = new Enemy(null, frameW, frameH);
				}
			}

			// Enemy reads its own remaining data right after the frame sizes, so the per-NPC
			// fields must stay in this order in the file.
			npc.readFrom(dis);
			this.npcs.put(names[i], npc);
		}
	}

	private void readEvents(DataInputStream dis) throws Exception
	{
		int count = dis.readByte();
		for( int i = 0; i < count; i++ )
		{
			String key = dis.readUTF();
			SceneEvent event = new SceneEvent();
			event.readFrom(dis);
			// A repeated key replaces the earlier event.
			this.events.put(key, event);
		}	
	}
}
