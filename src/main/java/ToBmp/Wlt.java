/*
 * Declares native methods over file paths and byte buffers; native code supplies every body, and
 * Java supplies none.
 */
package ToBmp;

public class Wlt {
	public native int write(String path);

	public native int GetBmp(String WltFileName, String BmpFileName,
			String PhotoPath);

	public native int GetBmpByBuff(byte[] Wlt_Buff, String fn, String temppath,
			byte[] Bmp_Buff);

	public native int unpack(byte[] Wlt_Buff, byte[] Bmp_Buff, int iWidth);

}
