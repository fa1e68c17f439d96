/*
 * Keeps save data in the RMS record store "000", using five consecutive record IDs per slot, from
 * 1+slot*5 to 5+slot*5. The five records hold, in order, stats, six-column rows, six-column items,
 * two int lists and ten-column grid rows, each with its own save and load method. openStore must
 * run first to set slot and open the store, and closeStore ends use. Every payload is ints written
 * with DataOutputStream. Every method prints and swallows its exceptions, so a failed save leaves
 * the old record in place and a failed load returns a default or partial value.
 */
package abcd.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏数据持久化存储管理类
 * 用于处理游戏中各种数据的保存和读取操作，使用Java ME的RMS（Record Management System）进行本地存储
 */
public final class RecordStorage {	
	private RecordStore store;  //RMS存储对象
	public int slot;            //存储槽位索引，每个槽位占用5条记录
	
	/**
	 * 打开指定名称的存储记录集
	 * 首先尝试打开已存在的存储，如果不存在则创建新的存储并初始化记录
	 */
	public final void openStore(int n) {  
		// Slot is set before opening, so later saves and loads compute their record IDs from it
		// even if opening fails.
		slot = n;
		try {
			//尝试打开已存在的存储记录集（不存在时不创建）
			this.store = RecordStore.openRecordStore("000", false);
		} catch (Exception e) {			
			// Reached when the store does not exist yet. A new store numbers records from 1, so
			// the ten records added here get IDs 1 to 10. That covers slot 0 (IDs 1-5) and slot 1
			// (IDs 6-10) only; a higher slot refers to IDs that were never added.
			try {
				//如果打开失败，创建新的存储记录集
				this.store = RecordStore.openRecordStore("000", true);
				//初始化10个空记录（占位用）
				for (int i = 0; i < 10; i++) {
					// These records have no data, so getRecord returns null for them until the
					// matching save writes something. The load methods depend on that to handle an
					// unsaved slot.
					this.store.addRecord(null, 0, 0);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}		
	}
	
    /**
     * 关闭存储记录集，释放资源
     */
    public final void closeStore() {
        try {
			// store is cleared only when closing succeeds; after that, saves and loads need
			// openStore again before they can work.
			this.store.closeRecordStore();
			this.store = null;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * 保存整数数组到当前槽位的第1条记录
	 */
    public final void saveStats(int[] stats) {
    	try {
    		//创建字节输出流和数据输出流
    		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            
    		// No length is written, so the record holds exactly 4 bytes per element and loadStats
    		// assumes eight of them. Saving five ints gives 20 bytes; loading that fills the first
    		// five values and leaves the last three at 0.
    		for(int i=0; i<stats.length; i++)
    		{
  				dataOutputStream.writeInt(stats[i]);
    		}
    		//将a数据转换为字节数组
    		byte[] data = byteArrayOutputStream.toByteArray();
            // For slot 1 this is record 6. setRecord replaces the whole record, so values from a
            // longer earlier array do not survive.
            this.store.setRecord(1+slot*5, data, 0, data.length);//ID从1开始
            //关闭流
            dataOutputStream.close();
            byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
	
	/**
	 * 保存每行6个元素的二维数据
	 */
	public final void saveRows(int[][] rows) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream;
        try {
        	//创建字节输出流和数据输出流
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            //写入数组长度
            dataOutputStream.writeInt(rows.length);
            // Each row needs at least six elements. A shorter row throws before setRecord is
            // reached, which leaves the stored record unchanged. The record is 4 + 24 * rows
            // bytes, so three rows take 76 bytes.
            for (int i = 0; i < rows.length; i++) {
            	//写入每个元素
                dataOutputStream.writeInt(rows[i][0]);
                dataOutputStream.writeInt(rows[i][1]);
                dataOutputStream.writeInt(rows[i][2]);
                dataOutputStream.writeInt(rows[i][3]);
                dataOutputStream.writeInt(rows[i][4]);
            	dataOutputStream.writeInt(rows[i][5]);
            }
            //转换为字节数组
            byte[] data = byteArrayOutputStream.toByteArray();
            //保存到存储
            this.store.setRecord(2+slot*5, data, 0, data.length);//ID从2开始
            //关闭流
            dataOutputStream.close();
            byteArrayOutputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 保存物品数据
	 */
	public final void saveItems(int[][] items) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream;
        
        try {
        	//创建字节输出流和数据输出流
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            //写入数组长度
            dataOutputStream.writeInt(items.length);
            // Same layout as saveRows, a row count followed by six ints per row, but stored in the
            // third record of the slot, which loadItems reads.
            for (int i = 0; i < items.length; i++) {
            	//写入每个元素
            	dataOutputStream.writeInt(items[i][0]);
            	dataOutputStream.writeInt(items[i][1]);
            	dataOutputStream.writeInt(items[i][2]);
            	dataOutputStream.writeInt(items[i][3]);
            	dataOutputStream.writeInt(items[i][4]);
            	dataOutputStream.writeInt(items[i][5]);
            }
            //转换为字节数组
            byte[] data = byteArrayOutputStream.toByteArray();
            //保存到存储
            this.store.setRecord(3+slot*5, data, 0, data.length);//ID从3开始
            //关闭流
            dataOutputStream.close();
            byteArrayOutputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 保存两个列表数据
	 */
	public final void saveLists(int[] openedTreasures, int[] obtainedTreasures) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream;
        
        try {
        	//创建字节输出流和数据输出流
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            
            //写入第一个列表
            dataOutputStream.writeInt(openedTreasures.length);
            // Each list is written as its length followed by its elements, so lists of 2 and 3
            // ints take 4+8+4+12 = 28 bytes. The lengths are what let loadLists split the two
            // lists apart again.
            for (int i = 0; i < openedTreasures.length; i++) {
            	dataOutputStream.writeInt(openedTreasures[i]);
            }
            
            //写入第二个列表
            dataOutputStream.writeInt(obtainedTreasures.length);
            for (int i = 0; i < obtainedTreasures.length; i++) {
            	dataOutputStream.writeInt(obtainedTreasures[i]);
            }
            //转换为字节数组
            byte[] data = byteArrayOutputStream.toByteArray();
            //保存到存储
            this.store.setRecord(4+slot*5, data, 0, data.length);//ID从4开始
            //关闭流
            dataOutputStream.close();
            byteArrayOutputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 保存网格数据
	 */
	public final void saveGrid(int[][] grid) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream;
        
        try {
        	//创建字节输出流和数据输出流
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            //写入网格行数
            dataOutputStream.writeInt(grid.length);
            //写入每行的10个元素
            for (int i = 0; i < grid.length; i++) {
                // Rows need at least ten elements; a grid of 4 rows stores 4 + 160 = 164 bytes.
                dataOutputStream.writeInt(grid[i][0]);
                dataOutputStream.writeInt(grid[i][1]);
                dataOutputStream.writeInt(grid[i][2]);
                dataOutputStream.writeInt(grid[i][3]);
                dataOutputStream.writeInt(grid[i][4]);
                dataOutputStream.writeInt(grid[i][5]);
                dataOutputStream.writeInt(grid[i][6]);
                dataOutputStream.writeInt(grid[i][7]);
                dataOutputStream.writeInt(grid[i][8]);
                dataOutputStream.writeInt(grid[i][9]);
            }
            //转换为字节数组
            byte[] data = byteArrayOutputStream.toByteArray();
            //保存到存储
            this.store.setRecord(5+slot*5, data, 0, data.length);//ID从5开始
            //关闭流
            dataOutputStream.close();
            byteArrayOutputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 从存储加载8个整数
	 */
    public final int[] loadStats() {
		// These zeros are returned when the record has no data. getRecord gives null, the
		// ByteArrayInputStream constructor throws on it, and the catch returns the array
		// untouched.
		int stats[] = {0,0,0,0,0,0,0,0};
        ByteArrayInputStream byteArrayInputStream;
        DataInputStream dataInputStream;
        try {
        	//从存储中获取指定ID的记录
            byte[] data = this.store.getRecord(1+slot*5);
            //创建字节输入流和数据输入流
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            
            // Always reads eight ints whatever the record size. A record shorter than 32 bytes
            // stops with an exception partway, keeping the values read so far.
            for(int i=0; i<stats.length; i++)
    		{
				stats[i] = dataInputStream.readInt();
    		}
            //关闭流
            dataInputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stats;
    }
	
    /**
     * 从存储加载二维数组数据
     * 
     * @return 加载的二维数组，读取失败时可能为默认数组或null
     */
    public final int[][] loadRows() {
    	//初始化默认值0,0后期被覆盖
        int rows[][] = new int[2][2];
        ByteArrayInputStream byteArrayInputStream;
        DataInputStream dataInputStream;
        try {
        	//从存储中获取指定ID的记录
            byte[] data = this.store.getRecord(2+slot*5);
            //创建字节输入流和数据输入流
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            //读取数组长度并初始化数组
            rows = null;
            // The result depends on where reading stops. An empty record throws before this line,
            // so the 2x2 zero array is returned. A failure reading the count returns null, since
            // rows was already cleared. A failure inside the loop returns the array with only the
            // earlier rows filled.
            rows = new int[dataInputStream.readInt()][6];
            
            for (int i = 0; i < rows.length; i++) {
            	//依次读取每个元素
            	rows[i][0] = dataInputStream.readInt();
            	rows[i][1] = dataInputStream.readInt();
            	rows[i][2] = dataInputStream.readInt();
            	rows[i][3] = dataInputStream.readInt();
            	rows[i][4] = dataInputStream.readInt();
            	rows[i][5] = dataInputStream.readInt();
            }
            //关闭流
            dataInputStream.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return rows;
    }
    
    /**
     * 从存储加载物品数据
     * @return 加载的二维数组，记录为空或读取失败时为null
     */
    public final int[][] loadItems() {
    	//初始化默认值
    	int[][] rows = null;
        
        ByteArrayInputStream byteArrayInputStream;
        DataInputStream dataInputStream;
        try {
        	//从存储中获取指定ID的记录
            byte[] data;
            // An empty record returns null here, so an unsaved slot yields null without an
            // exception.
            if ((data = this.store.getRecord(3+slot*5)) != null)
            {
            	//创建字节输入流和数据输入流
	            byteArrayInputStream = new ByteArrayInputStream(data);
	            dataInputStream = new DataInputStream(byteArrayInputStream);
	            
	            //读取数组长度并初始化数组
	            rows = null;
	            // A negative count in the record makes this allocation throw, and the method then
	            // returns null.
	            rows = new int[dataInputStream.readInt()][6];
	            for (int i = 0; i < rows.length; i++) {
	            	//依次读取每个元素
	            	rows[i][0] = dataInputStream.readInt();
	            	rows[i][1] = dataInputStream.readInt();
	            	rows[i][2] = dataInputStream.readInt();
	            	rows[i][3] = dataInputStream.readInt();
	            	rows[i][4] = dataInputStream.readInt();
	            	rows[i][5] = dataInputStream.readInt();
	            }
	            //关闭流
	            dataInputStream.close();
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return rows;
    }
    
    /**
     * 从存储加载列表数据
     * 
     * @return 加载的二维数组：第一维为第一个列表，第二维为第二个列表
     */
    public final int[][] loadLists() {
    	//初始化默认值
    	int[][] lists = null;
        ByteArrayInputStream byteArrayInputStream;
        DataInputStream dataInputStream;
        try {
        	//从存储中获取指定ID的记录
            byte[] data = this.store.getRecord(4+slot*5);
            //创建字节输入流和数据输入流 
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            //初始化二维数组
            lists = new int[2][];
            //读取第一个列表
            lists[0] = new int[dataInputStream.readInt()];
            
            for (int i = 0; i < lists[0].length; i++)
            {
            	lists[0][i] = dataInputStream.readInt();
			}
            
            //读取第二个列表
            lists[1] = new int[dataInputStream.readInt()];
            for (int i = 0; i < lists[1].length; i++) {
            	lists[1][i] = dataInputStream.readInt();
            }
            //关闭流
            dataInputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null for an empty record, because the stream constructor throws before lists is created.
        // If the stream ends before the second length, lists[0] is filled but lists[1] stays null.
        return lists;
    }
    
    /**
     * 从存储加载网格数据
     * 
     * @return 加载的二维网格数组，读取失败时可能为null
     */
    public final int[][] loadGrid() {
        //初始化默认值
    	int[][] grid = null;
        ByteArrayInputStream byteArrayInputStream;
        DataInputStream dataInputStream;
      
        try {
        	//从存储中获取指定ID的记录
            byte[] data = this.store.getRecord(5+slot*5);//ID从5开始
            //创建字节输入流和数据输入流
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            
            //读取网格行数并初始化数组
            grid = null;
            // Reads ten ints per row to match saveGrid. An empty record leaves grid null, and a
            // short record returns the rows read so far with the remaining rows at zero.
            grid = new int[dataInputStream.readInt()][10];
            for (int i = 0; i < grid.length; i++) {
            	//依次读取每行的10个元素
            	grid[i][0] = dataInputStream.readInt();
            	grid[i][1] = dataInputStream.readInt();
            	grid[i][2] = dataInputStream.readInt();
            	grid[i][3] = dataInputStream.readInt();
            	grid[i][4] = dataInputStream.readInt();
            	grid[i][5] = dataInputStream.readInt();
            	grid[i][6] = dataInputStream.readInt();
            	grid[i][7] = dataInputStream.readInt();
            	grid[i][8] = dataInputStream.readInt();
            	grid[i][9] = dataInputStream.readInt();
            }
            //关闭流
            dataInputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grid;
    }    
}
