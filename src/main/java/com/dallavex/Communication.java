/*
 * Opens an RFCOMM socket to one Bluetooth device and offers polling reads and writes on its
 * streams. The socket and both streams are static, so all instances share them: a new connection
 * replaces them, and Destroy on any instance closes them. mState is set to STATE_CONNECTED by the
 * ReadWriteThread constructor and reset by CloseRes. It gates every read and write, and each of
 * them returns early without an error when it is not connected. All I/O runs on the calling
 * thread, polling available() every 10 ms until a length, a marker or the timeout is reached.
 */
package com.dallavex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class Communication{
	private final static String TAG = "ComShell";
	private final static boolean D = true;
	//蓝牙连接遇到问题的错误标记
	public static boolean bErrorProcess = false;
	private static BluetoothDevice mBluetoothDevice = null;		  //蓝牙实例
	public static BluetoothSocket mSocket = null;				  //蓝牙消息套接字
	private static OutputStream outStream = null;				  //蓝牙消息写入流
	private static InputStream inStream = null;					  //蓝牙接收消息流
	//判断连接是否成功
	public boolean bCcOk = false;

	/**
	 * Stays STATE_NONE (0) until a ReadWriteThread is constructed.
	 */
	private int mState;	
	private ReadWriteThread mReadWriteThread;						  //消息处理线程	
	//蓝牙适配器
	BluetoothAdapter btAdapt = null;		
	public static final int STATE_NONE = 0;             // we're doing nothing
    public static final int STATE_LISTEN = 1;           // now listening for incoming connections
    public static final int STATE_CONNECTING = 2;       // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;        // now connected to a remote device
    /**
     * This is the standard Serial Port Profile UUID, so the device must offer an SPP service.
     */
    public static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    @SuppressLint("NewApi")
    public Communication( BluetoothDevice bt ) throws IOException
    {	
    	// If the adapter is missing or not on, the constructor returns with bCcOk false and mState
    	// at STATE_NONE, so every later call returns early.
    	btAdapt = BluetoothAdapter.getDefaultAdapter();
    			if (btAdapt == null) 
    			{			
    				return;
    			}
    			//使用蓝牙
    			if ( btAdapt.getState() != BluetoothAdapter.STATE_ON )
    			{
    				return;
    			}
    	mBluetoothDevice = bt;                  //获取已连接的蓝牙
    	mState = STATE_NONE;
		if( mBluetoothDevice != null )
		{
			// Android versions below Gingerbread get the authenticated socket; newer versions get
			// the insecure variant.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord( SPP_UUID );//使用给定的UUID，在安全连接上使用远程端SDP条目
			else
				mSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID );//使用给定的UUID，没有安全保证上使用一个开放的远程端口

			try
			{
				// connect() either succeeds or throws. On failure the socket is closed and the
				// exception is rethrown, but the static mSocket still refers to the closed socket.
				mSocket.connect();
			}
			catch (IOException e)
			{
				mSocket.close();
				throw e;
			}
			inStream = mSocket.getInputStream();
			outStream = mSocket.getOutputStream();
			if( outStream != null )
			{
				bCcOk = true;
				if( D ) Log.w(TAG, "In Connect outStream != null");
			}
			else
			{
				bCcOk = false;
				if( D ) Log.w(TAG, "In Connect outStream == null");
			}
			if (mReadWriteThread != null) 
			{
				mReadWriteThread.cancel();	
				mReadWriteThread = null;
			}			
			// 启动线程管理上接
			mReadWriteThread = new ReadWriteThread( mSocket );
			// ReadWriteThread does not override run(), so the started thread ends at once. Its
			// constructor has already set mState to STATE_CONNECTED.
			mReadWriteThread.start();
		}
    }
    public void Destroy()
    {
    	/*
    	 * 让连接关闭
    	 * 恢复参数	
    	 */
    	bCcOk = false;
    	CloseRes();
    }
    /**
     * The worker is read under synchronized(this) into this shared field, and the I/O itself runs
     * outside the lock.
     */
    ReadWriteThread r;
   // timeOut为超时时间
    public HashMap<String, Object> ReceiveMessage( int timeOut ) throws IOException
    {
    	HashMap<String, Object> hm = new HashMap<String, Object>();
        // recvBuffLen is -1 in every result. nReadBytes and outData are added only when at least
        // one byte arrived.
        hm.put("recvBuffLen", -1);
    	if( mSocket == null )
		{
			if( D ) Log.w("test", "In ReceiveMessage,mSocket = null" );
			return hm;
		}
		int nReadBytes = 0;
		byte [] rData = new byte[1024];

		// 同步管理处理管理线程对象ReadWriteThread		
		synchronized (this) 
		{			
			if (mState != STATE_CONNECTED) 
				return hm;
			r = mReadWriteThread;				
		} 
		// When timeOut is 10000, the read waits until bytes 3 and 4 are 0x3F and 0x1C or more than
		// 20 bytes have arrived. Any other timeout returns on the first data.
		nReadBytes = r.read(rData, timeOut);
	
		if( nReadBytes > 0 )
		{
			hm.put("nReadBytes", nReadBytes);
		    hm.put("outData", rData);
		}			
        return hm;
    }
   // nLen为期望接收的长度，timeOut为超时时间
    public HashMap<String, Object> ReceiveMessage( int nLen, int timeOut ) 
    {
        // Unlike the one-argument overload, this map starts empty, so callers must test for the
        // nReadBytes key.
        HashMap<String, Object> hm = new HashMap<String, Object>();
    	if( mSocket == null )
		{
			if( D ) Log.w("test", "In ReceiveMessage,mSocket = null" );			
			return hm;
		}
    	if( nLen < 0 )
    	{
    		if( D ) Log.w(TAG, "ReceiveMessage nLen < 0" );    		
    		return hm;
    	}
		int nReadBytes = 0;
		byte [] rData = new byte[nLen];
		byte [] tData = new byte[nLen];//接收数据用

		// 同步管理处理管理线程对象ReadWriteThread		
		synchronized (this) 
		{			
			if (mState != STATE_CONNECTED) 
				return hm;
			r = mReadWriteThread;				
		}
		/*先读7字节包头，第5、6字节为后续数据长度*/	
		int rLen = 0;
		// A 7-byte header is read first, and its bytes 5 and 6 give a big-endian count of the
		// bytes that follow. With nLen below 7 a full header can never be read, so the empty map
		// is returned.
		int nReadBytes1 = r.read(tData, Math.min(7, tData.length), timeOut);
		if( nReadBytes1 == 7)
		{
			// For example, header bytes 0x01,0x04 give 1*256+4 = 260. With nLen 100 only 93 slots
			// remain, so rLen is clamped to 93.
			rLen = (tData[5] & 0xFF) * 256 + (tData[6] & 0xFF);
			if( rLen > rData.length - nReadBytes1 )
				rLen = rData.length - nReadBytes1;
			System.arraycopy(tData, 0, rData, 0, nReadBytes1);
			/*读取后续数据*/	
			int nReadBytes2 = r.read(tData, rLen, timeOut);
			if( nReadBytes2 < 0 )
				nReadBytes2 = 0;
			System.arraycopy(tData, 0, rData, nReadBytes1, nReadBytes2);
			nReadBytes = nReadBytes1 + nReadBytes2;
		}				
		// Because of the clamp, nReadBytes never exceeds nLen, so the second test matters only
		// when nLen is above 1296 and the frame came back short.
		if( nReadBytes == nLen || ( nReadBytes > 1296 ) )
		
		{
			// A wrong start byte makes the method discard whatever is still queued. A short read
			// returns the empty map and clears nothing.
			if( rData[0] == (byte)0xAA &&
				rData[1] == (byte)0xAA &&
				rData[2] == (byte)0xAA )
			{
				hm.put("nReadBytes", nReadBytes);
		        hm.put("outData", rData);
			}
			else
			{
				Log.w(TAG,"数据头不是AAAAAA,清缓冲区");
				ClearBuff();
			}						
		}	
		return hm;
    }
    
    /*清空buff的内容*/
    public void ClearBuff()
    {
    	// Does one non-blocking read of up to 1024 available bytes, and any bytes beyond that stay
    	// in the stream.
    	byte[] rData = new byte[1024];  
        try
        {  
        	// 同步管理处理管理线程对象ReadWriteThread		
    		synchronized (this) 
    		{			
    			if (mState != STATE_CONNECTED) 
    				return;
    			r = mReadWriteThread;				
    		}
        	r.read(rData);
        }  
        catch(Exception e)  
        {  
            Log.w(TAG, "zz Socket read data failed!");  
        } 
    }
    
	 //向蓝牙设备发送数据
	public void SendMessage( byte[] message, int len ) throws IOException
	{
		// Create temporary object
		synchronized (this) 
		{			
			if (mState != STATE_CONNECTED) 
				return;
			r = mReadWriteThread;				
		}			
		// Sends the first len bytes of message and flushes, and an IOException reaches the caller.
		r.write( message, len );//发出指令
	}
	//管理接收和发送数据的消息线程
    private class ReadWriteThread extends Thread 
	{
    	/**
    	 * The socket argument is not stored; all reads and writes use the outer class's static
    	 * streams.
    	 */
    	public ReadWriteThread( BluetoothSocket socket ) //构造方法，设置为已连接状态
		{					
			mState = STATE_CONNECTED;			
		}
    	
		/**
		 * Returns 0 at once when nothing is available, and -1 when there is no stream.
		 */
		public int read(byte[] buffer) throws IOException //读取数据信息
		{
			int bytes = 0;
			if( inStream == null ) return -1;
			if(( bytes = inStream.available()) > 0 )
			{
				 if(D) Log.w(TAG,"in read 0");
				bytes = inStream.read(buffer);
			}
			return bytes;
		}	 

		public int read(byte[] buffer, int timeOut) throws IOException //读取数据信息
		{
			int bytes = 0;
			long start=0;
			byte[] tmpBuff = new byte[1024];
			int tmpBytes = 0, offSet = 0;
			if( inStream == null ) return -1;			
			start = System.currentTimeMillis();			
			while( (System.currentTimeMillis() - start) < timeOut)
			{
				if( offSet >= buffer.length )
					break;
				if( inStream.available() > 0 )
				{ 
					// Each chunk is capped at 1024 bytes and at the space left in buffer, so
					// offSet never runs past buffer's length.
					tmpBytes = inStream.read(tmpBuff, 0, Math.min(tmpBuff.length, buffer.length - offSet));
					if( tmpBytes < 0 )
						break;
					System.arraycopy(tmpBuff, 0, buffer, offSet, tmpBytes);
					offSet += tmpBytes;
					bytes = bytes + tmpBytes ;					
				}				
				if(D) Log.w("ComShell","in read 1 returnBuff is:" + Shell.HexToString( buffer, bytes ));
				if(timeOut == 10000){
					// && binds tighter than ||, so either the marker pair or more than 20 bytes
					// ends the wait.
					if( buffer.length > 4 && ( buffer[3] == 0x3f ) && ( buffer[4] == 0x1c ) || bytes > 20){
						break;
					}
				}else{
					if (bytes > 0) {
						break;
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return bytes;
		}
		
		public int read(byte[] buffer, int len, int timeOut) //读取数据信息
		{
			int bytes = 0;
			long start;
			if( inStream == null ) return -1;
			start = System.currentTimeMillis();
			// Loops until exactly len bytes have arrived or the timeout passes, then returns the
			// count so far. An IOException is printed and ends the loop instead of being thrown.
			while( (bytes != len) && ((System.currentTimeMillis() - start) < timeOut))
			{
				try
				{
					if(( inStream.available()) > 0 )
						bytes += inStream.read(buffer, bytes, len - bytes);
				}
				catch(IOException e1)
				{
					e1.printStackTrace();
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
			
			return bytes;
		}
		
		public void write(byte[] buffer, int len) throws IOException//指定发送数据的最大长度
		{
			if( outStream == null )  return;
			outStream.write(buffer, 0, len);//向远端发送指定长度的数据。
			outStream.flush();//清空缓存，所有元素写道目的地
		}
		
		public void cancel()
		{
		}
	}
	/** 释放资源 */
	private void CloseRes() 
	{
		if (mReadWriteThread != null) 
		{
			mReadWriteThread.cancel();	
			mReadWriteThread = null;
		}

		// State drops to STATE_NONE before the streams close, so other methods stop at their state
		// check. The static fields are closed but not set to null, so mSocket stays non-null
		// afterwards.
		mState = STATE_NONE;
		if (inStream != null) 
		{
			try 
			{
				inStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		if (outStream != null) 
		{
			try 
			{
				outStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		if( mSocket != null )
		{
			try 
			{
				mSocket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
