/*
 * Runs an app's whole read sequence against CardReader on Robolectric's Bluetooth socket and
 * prints each Shell result instead of asserting it.
 */
package com.dallavex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;

import com.dallavex.stubs.CardReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads a card as an app would, from the stand-in reader: mvn test -Dtest=ReadCardExample */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	@Test
	public void readCard() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Turns the shadow adapter on and enables it before any device or socket is used.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

		// Laid out like ShellTest's MODULE: heads 5 and 1 little-endian, then the words 0x00BC614E
		// = 12345678 and 123.
		CardReader reader = new CardReader(new byte[] { 5, 0, 1, 0, 0x4E, 0x61, (byte) 0xBC, 0, 123, 0, 0, 0, 0, 0, 0, 0 });
		// A card with no fingerprint (null) and a 70-byte new address.
		reader.insertCard(Cards.text("张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234",
				"北京市公安局东城分局", "20200101", "20400101"), Cards.data(1024, 7), null, Cards.data(70, 3));

		Shell shell = new Shell(context, device);
		// Communication.mSocket is read only after new Shell, the order every test here keeps.
		reader.serve(Communication.mSocket);
		String files = context.getFilesDir() + "/";
		// the decoder SDK's folder on storage, which its installer provides
		new File(Environment.getExternalStorageDirectory(), "sdseslib").mkdirs();

		System.out.println("Register: " + shell.Register());
		System.out.println("Init: " + shell.Init());
		System.out.println("GetPNOStr: " + shell.GetPNOStr());
		System.out.println("SearchCard: " + shell.SearchCard());
		System.out.println("SelectCard: " + shell.SelectCard());
		System.out.println("ReadCard: " + shell.ReadCard());
		System.out.println("ReadCardInfo: " + shell.ReadCardInfo());
		// In ShellTest both photo calls end under Robolectric in the decoder's refusal, -3.
		System.out.println("GetPic(wltPath, termBPath): " + shell.GetPic(files, files));
		System.out.println("GetPic(wltPath): " + shell.GetPic(files));
		System.out.println("EndCommunication: " + shell.EndCommunication());
		// Destroy closes the link, which ends CardReader's answering thread.
		shell.Destroy();
	}
}
