/*
 * Reads, writes, tests and deletes files by bare name inside the app's private files directory,
 * which the constructor resolves once and every method joins the name onto.
 */
package com.dallavex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//读写应用自身files目录下的文件
public class Files {
	private File dir;

	public Files(Context con)
	{
		dir = con.getFilesDir();
	}

	public void WriteByteToFile(String name, byte[] buf, int off, int len, boolean append) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File(dir, name), append))
		{
			out.write(buf, off, len);
		}
	}

	//返回读到的字节数，文件不存在时返回-1
	public int ReadByteToBuf(String name, byte[] buf) throws IOException
	{
		// A missing file gives -1 before any stream opens, so 0 means an existing empty file.
		if (!IsExist(name))
			return -1;
		try (FileInputStream in = new FileInputStream(new File(dir, name)))
		{
			// Reads at most buf.length bytes, so a longer file is cut short without an error.
			return in.readNBytes(buf, 0, buf.length);
		}
	}

	public boolean IsExist(String name)
	{
		return new File(dir, name).exists();
	}

	public void DeleteFile(String name)
	{
		new File(dir, name).delete();
	}
}
