/*
 * Drives the LED of a display by sending small binary packets over a TCP socket to port 5000 on
 * localhost. init creates the executor and opens the connection on its network thread, so init
 * must run before setColor or turnOff, which post their work to that executor. Each packet is
 * built by createCommand from a length byte, a fixed prefix, the command bytes and an XOR
 * checksum. A turn-off closes the socket afterwards, and the next colour reopens it through send.
 * Failures set _hasError instead of propagating.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.AppExecutors;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LedUtilsPhilips implements ILedUtils {
	/**
	 * Created in init; setColor, turnOff and initConnection all post their socket work to its
	 * network executor.
	 */
	AppExecutors exec;
	
	private static final String TAG = "LedUtilsPhilips";
	private boolean _hasLed = true;
	private boolean _hasError;
	/**
	 * Keeps the input colour as passed to setColor, so refresh replays the same switch case.
	 */
	private int _lastColor;
	private boolean _isOff = true;

	private Socket socket;
	private DataOutputStream out;
	
	public static boolean isCurrentModel() {
		// Compares the exact, case-sensitive Build values.
		return (Build.BRAND.equals("Philips") && Build.MANUFACTURER.equals("TPV") && (Build.DEVICE.equals("rpa184") || Build.DEVICE.equals("rk3368") || Build.DEVICE.equals("rk3288")));
	}

	@Override
	public void init() {
		_hasError = false;
		
		exec = new AppExecutors();
		initConnection(exec);
	}

	@Override
	public boolean hasLed() {
		return _hasLed;
	}

	@Override
	public boolean hasError () {
		return _hasError;
	}

	@Override
	public void refresh() {
		setColor(_lastColor);
	}

	@Override
	public void turnOff() {
		if (_hasLed) {
			_isOff = true;
			sendTurnOff();
		}
	}

	@Override
	public void setColor(int borderColor) {
		// Stored before the LED check and also for unmatched colours, which send nothing.
		_lastColor = borderColor;
		if (_hasLed) {
			switch (borderColor) {
			case Color.GREEN:
				sendColor("#00FF00");
				break;
			case Color.RED:
				sendColor("#FF0000");
				break;
			case Color.YELLOW:
				sendColor("#FFCC00");
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Parses a '#RRGGBB' string into three bytes; for example '#FFCC00' gives 0xFF, 0xCC and 0x00,
	 * with 0xFF held as -1 in a signed byte. A string shorter than 7 chars yields all zeros, as
	 * does a bad hex pair, which also sets _hasError.
	 */
	private byte[] extractColor(String colorCode) {
		byte[] colorBytes = {0, 0, 0};

		if (!StringUtils.isEmpty(colorCode) && colorCode.length() >= 7) {
			try {
				colorBytes[0] = (byte) Integer.parseInt(colorCode.substring(1, 3), 16);
				colorBytes[1] = (byte) Integer.parseInt(colorCode.substring(3, 5), 16);
				colorBytes[2] = (byte) Integer.parseInt(colorCode.substring(5, 7), 16);
			} catch (Throwable ex) { // parseInt error handling
				_hasError = true;
				InformationHandler.logException(null, TAG, "extractColor", ex);

				// Zeroes any bytes already parsed, so a partly parsed colour is never sent.
				for (int i = 0; i < colorBytes.length; ++i)
					colorBytes[i] = 0;
			}
		}
		return colorBytes;
	}
	
	private void sendColor(String colorAsString) { // turn on / color change
		System.gc();
		exec.getNetwork().execute(() -> {
			byte[] bytes = null;
			// extract hex color '#RRGGBB'
			
			try {
				// The empty-string branch sends the same off packet as sendTurnOff, but leaves the
				// socket open.
				if (!colorAsString.isEmpty()) {
					byte[] colorByte = extractColor(colorAsString);
					// For green this builds [9, 1, 0, 0xF3, 1, 0, 0xFF, 0, 0x05], where 0x05 is
					// the XOR of the first eight bytes.
					bytes = createCommand((byte) 0xF3, (byte) 0x01, colorByte[0], colorByte[1], colorByte[2]);
					Log.i(TAG, "Trying to write!" + bytes);
					send(bytes);
					_isOff = false;
				} else { // empty color, turn the led off
					bytes = createCommand((byte) 0xF3, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
					Log.i(TAG, "Trying to write!" + bytes);
					send(bytes);
					_isOff = true;
				}
				Log.i(TAG, "Writing to socket! Turn On");
			} catch (Exception ex) {
				_hasError = true;
				Log.i(TAG, ex.toString());
			}
		});
		Log.i(TAG, "Amount of threads : " + Thread.activeCount());
	}
	
	private byte[] createCommand(byte header, byte... args) {
		// The length counts the four leading bytes, the arguments and the checksum, so four
		// arguments give 9.
		byte packetSize = (byte) (args.length + 5);
		byte[] res = new byte[packetSize];
		byte pktChecksum = 0;

		res[0] = packetSize;
		res[1] = (byte) 01;
		res[2] = (byte) 00;
		res[3] = header;
		for (int i = 0; i < args.length; i++) {
			res[i+4] = args[i];
		}

		// XOR checksum over the packet, stored in the last byte
		for (int i = 0; i < packetSize; ++i) {
			pktChecksum ^= res[i];
		}
		res[packetSize-1] = pktChecksum;
		return res;
	}
	
	private void sendTurnOff() {
		exec.getNetwork().execute(() -> {
			byte[] bytes;
			try {
				bytes = createCommand((byte) 0xF3, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
				// Writes straight to out, without the reconnect that send performs.
				out.write(bytes);
				_isOff = true;
				Log.i(TAG, "Writing to socket! Turn off");
			} catch (Exception ex) {
				_hasError = true;
				InformationHandler.logException(null, TAG, "run", ex);
			} finally {
				try {
					// Every turn-off closes the connection; the next color sent reopens
					// it.
					stopTCPConnection();
				}
				catch (Throwable ex) {
					_hasError = true;
					InformationHandler.logException(null, TAG, "run", ex);
				}
			}
		});
	}
	
	public void initConnection(AppExecutors appExec) {
		appExec.getNetwork().execute(()->{
			// Closes any socket still open, so a repeated init starts from a fresh connection.
			if (isTCPOpen()) {
				try {
					stopTCPConnection();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// The connect waits at most 1000 ms; a failure only prints the trace and leaves an
				// unconnected socket, and the next send tries to connect again.
				startTCPConnection("localhost", 5000);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	public boolean isTCPOpen() {
		// Copies the field once, so the null check and the isConnected call use the same object.
		Socket socket = this.socket;
		return socket != null && socket.isConnected();
	}

	public void stopTCPConnection() throws IOException {
		out.close();
		socket.close();

		// Nulling both makes isTCPOpen report false, which in turn makes send open a new
		// connection.
		out = null;
		socket = null;
	}

	/**
	 * Open a TCP socket to allow sending out message on the display
	 *
	 * @param host
	 *            the host IP
	 * @param port
	 *            the port
	 */
	public void startTCPConnection(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 1000);
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Sends a message through the TCP socket
	 *
	 * @param bytes
	 *            the message to send
	 * @throws IOException
	 *             in case of connection error
	 */
	private void send(byte[] bytes) throws IOException {
		// Reconnects lazily, for example for the first colour sent after a turn-off.
		if (!isTCPOpen()) {
			startTCPConnection("localhost", 5000);
		}
		if (out != null) {
			out.write(bytes);
			out.flush();
		}
	}

	@Override
	public String getUnitBrand() {
		return "philips";
	}
}
