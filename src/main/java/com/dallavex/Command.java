/*
 * Builds and checks byte frames that all start with the same six header bytes. In most frames the
 * last byte is an XOR checksum over the bytes from index 6 up to, but not including, that last
 * byte. The Get*Command methods assemble outgoing frames. ReturnPNOValue, GetIValue and GetDValue
 * check an incoming frame and return its payload, or an empty array when the header or checksum
 * does not match. Every method is static, and none keeps any state.
 */
package com.dallavex;

public class Command {
	//获取TOKEN
	public static byte[] GetPNoCommand()
	{
		// The trailing 100 never reaches the caller, because the loop replaces it with
		// 0x00^0x03^0x00^0x15 = 0x16.
		byte [] tmpPNoReq = {(byte)0xAA,(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9,0x00, 0x03, 0x00,0x15,100};
		int CHK;
    	CHK = 0;
    	for( int i = 6; i < tmpPNoReq.length - 1; i++ )
    		CHK ^= tmpPNoReq[i];
    	tmpPNoReq[tmpPNoReq.length-1] = (byte)CHK;
    	return tmpPNoReq;	
	}
	//开启串口
	public static byte[] GetStartSynchronizedCommand()
	{
		// The loop recomputes the last byte as 0x00^0x03^0x01^0x30 = 0x32, which is the value
		// already written here.
		byte [] tmpPStartReq = {(byte)0xAA,(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9,0x00, 0x03, 0x01,0x30,0x32};
		int CHK;
    	CHK = 0;
    	for( int i = 6; i < tmpPStartReq.length - 1; i++ )
    		CHK ^= tmpPStartReq[i];
    	tmpPStartReq[tmpPStartReq.length-1] = (byte)CHK;
    	return tmpPStartReq;	
	}
	//关闭串口
	public static byte[] GetEndSynchronizedCommand()
	{
		// The recomputed checksum is 0x00^0x03^0x01^0x31 = 0x33, which matches the literal last
		// byte.
		byte [] tmpPEndReq = {(byte)0xAA,(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9,0x00, 0x03, 0x01,0x31,0x33};
		int CHK;
    	CHK = 0;
    	for( int i = 6; i < tmpPEndReq.length - 1; i++ )
    		CHK ^= tmpPEndReq[i];
    	tmpPEndReq[tmpPEndReq.length-1] = (byte)CHK;
    	return tmpPEndReq;	
	}
	//检查是否为返回的数据包，并判断包头和CHK
	public static byte[] ReturnPNOValue(byte[] value)
	{
		// value must begin with these nine bytes. The 32 bytes after them are returned only when
		// the XOR of value[6] through the second-to-last byte equals the last byte.
		byte [] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, 0x00, 0x22, 0x00 };
		int tmpCHK = 0x00;
		byte [] rData = new byte[32];//PN+TOKEN
		if( Util.memcmp( tmpData, value, tmpData.length ) == 0 )
		{		
			for( int i = 6; i < value.length - 1; i++ )
				tmpCHK ^= value[i];
			// Both sides are sign-extended bytes, and the XOR of sign-extended bytes equals the
			// sign extension of their byte XOR, so checksums of 0x80 and above still compare
			// correctly.
			if( tmpCHK == value[value.length-1] )						
		    {
		    	Util.memcpy(rData, 0, value, tmpData.length, rData.length);
		    	return rData;
		    }
		}		
		// An empty array, never null, signals a header or checksum mismatch.
		return new byte[0];
		
	}
	
	//组装命令，数据为36字节
	public static byte[] GetMCommand(byte[] data)
	{
		// Any other payload size yields an empty array, so a built frame is always 10 + 36 + 1 =
		// 47 bytes.
		if( data.length != 36 )
			return new byte[0];
		byte [] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, 0x00, 0x27, 0x01, 0x06 };
		byte []command = new byte[tmpData.length + data.length + 1];						
		Util.memcpy( command, 0, tmpData, 0, tmpData.length );
		Util.memcpy( command, tmpData.length, data, 0, data.length );
	    int tmpCHK = 0;
	    // The checksum covers indexes 6 through 45, which are the last four header bytes plus the
	    // whole payload.
	    for( int j = 6; j < command.length - 1; j++ )
	    	tmpCHK ^= command[j];
	    command[command.length-1] = (byte)tmpCHK;
	   	return command;
	}
	//是否成功返回
	public static boolean ValidateSendResult( byte[] value )
	{
		 //检查是否为成功发送返回的数据包，并判断包头和CHK
		byte // 为回应接收数据包头
	    tmpValue[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, 0x00, 0x02, 0x00, 0x02 };
		// Only the first nine bytes are compared here. The expected tenth byte, 0x02, is then
		// checked against value's last byte, so a longer frame that ends in 0x02 also passes.
		if( Util.memcmp( value, tmpValue, tmpValue.length -1 ) == 0 )
	    {	
	    	if(  value[value.length-1] == tmpValue[tmpValue.length-1] )
	    		return true;	    	
	   	}
	    return false;
	}
	public static byte[] GetIValue(byte[] value) 
	{
		// 检查是否为返回的数据包，并判断包头和CHK
		byte[] tmpValue = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, 0x00, 0x27, 0x01, 0x07 }, data = new byte[36];//需要结果+密文
		// The frame must be exactly 47 bytes: 10 header bytes, 36 payload bytes and one checksum
		// byte, the same layout GetMCommand builds.
		if( (value.length == 47) && 
			(Util.memcmp( value, tmpValue, tmpValue.length ) == 0) )
	    {	
			int tmpCHK = 0x0;
	    	for( int i = 6; i < value.length - 1; i++ )
				tmpCHK ^= value[i];
    	    if( value[value.length-1] == tmpCHK )						
		    {	
    	    	// Copies indexes 10 through 45 and leaves out the checksum at index 46.
    	    	Util.memcpy( data, 0, value, tmpValue.length, data.length );//10
		    	return data;
		    }		    
	    }
		return new byte[0];
	}
	//与GetMCommand相同，命令字为0x08
	public static byte[] GetHCommand(byte[] data)
	{
		if( data.length != 36 )
			return new byte[0];
		byte [] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
				(byte)0x9A, (byte)0xA9, 0x00, 0x27, 0x01, 0x08 };
		byte []command = new byte[tmpData.length + data.length + 1];						
		Util.memcpy( command, 0, tmpData, 0, tmpData.length );
		Util.memcpy( command, tmpData.length, data, 0, data.length );
	    int tmpCHK = 0;
	    for( int j = 6; j < command.length - 1; j++ )
	    	tmpCHK ^= command[j];
	    command[command.length-1] = (byte)tmpCHK;
	   	return command;
	}
	public static byte[] GetDValue(byte[] value) 
	{	
		//透传时验证密文的校验码	
		int tmpCHK = 0x0;
		// value needs at least eight bytes. Bytes 6 and 7 go through Shell.HexToString, and the
		// result is parsed as base 16.
		int packageLen = Integer.parseInt(Shell.HexToString(new byte[]{value[6], value[7]}, 2),16);
		if( packageLen == 1283 )
		{
			byte [] data = new byte[packageLen - 3];//需要结果+密文
			// With packageLen 1283, this test holds only for a 1291-byte frame, and then 1280
			// payload bytes are copied starting at offset 10.
			if(((packageLen - 3 ) == (value.length - 11 )))
			{
				// Unlike the other checks, this loop includes the last byte, so a matching
				// checksum cancels itself out and the result is 0.
				for( int i = 6; i < value.length; i++ )
					tmpCHK ^= value[i];
	    	    if( tmpCHK == 0 )						
			    {
	    	    	Util.memcpy(data, 0, value, 10, data.length);
			    	return data;
			    }
			}
		}
		return new byte[0];
	}
	
	//指令，刷卡返回结果为卡类型，11个字节，来判断停止寻卡
	public static boolean ValidFindCardCommand(byte[] value) 
	{
		//得到CHK，指令类型为透传
		byte[] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, 
		(byte)0x9A, (byte)0xA9, 0x00, 0x03, 0x01, 0x0C, 0x00 };		
		// The expected last byte is 0x00^0x03^0x01^0x0C = 0x0E, recomputed on every call.
		int tmpCHK = 0;
		for( int i = 6; i < tmpData.length -1 ; i++ )
			tmpCHK ^= tmpData[i];
		tmpData[tmpData.length - 1] = (byte)tmpCHK;
		// value needs at least 11 bytes. Only its first 11 are examined, so any trailing bytes are
		// ignored.
		if( (Util.memcmp( value, tmpData, tmpData.length -1 ) == 0) && 	//判断是否为找卡返回命令
			(value[tmpData.length - 1] == tmpData[tmpData.length - 1]) )//判断校验和是否正确
			return true;
		else
			return false;
	}
	/**
	 * Returns literal frames with no computed checksum. The success frame is byte-for-byte the one
	 * ValidateSendResult accepts.
	 */
	public static byte[] GetResponseCommand(boolean bOk)
	{
		if( bOk )//成功发射
		{
			byte [] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
					            (byte)0x9A, (byte)0xA9, 0x00, 0x02, 0x00, 0x02 };
			return tmpData;
		}
		else
		{
			byte [] tmpData = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
		            (byte)0x9A, (byte)0xA9, 0x00, 0x02, 0x01, 0x03};
			return tmpData;
		}		
	}
}
