/*
 * Part of the BlueCheck reader stand-in: Robolectric's Bluetooth device hands out one shared
 * socket; this shadow gives every RFCOMM connection a socket of its own and attaches the reader.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowBlueCheckDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		BlueCheckReader.attach(socket);
		return socket;
	}
}
