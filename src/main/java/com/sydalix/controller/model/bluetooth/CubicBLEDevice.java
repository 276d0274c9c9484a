/*
 * Builds command frames for a BLE peripheral and sends them through the GATT access that BLEDevice
 * supplies. sendData and the get* helpers wrap a command, a group and a payload in a checksummed
 * frame, and writeValue(byte[]) queues it. The sending thread then finds every characteristic
 * whose service and characteristic UUID keys (the first four hex digits of the UUID's most
 * significant bits) match, and writes the frame there. The string writeValue, readValue and
 * setNotification use the same lookup but act at once instead of queueing. getInstance keeps one
 * shared instance and rebuilds it when BlueToothManage.mResetBuletooth is set.
 */
package com.sydalix.controller.model.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.HexTools;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance starts a sending thread that loops until getInstance replaces the instance, writing
 * at most one queued frame every 200 ms.
 */
@TargetApi(18)
public class CubicBLEDevice extends BLEDevice {
	private static CubicBLEDevice mInstance = null;
	/**
	 * Any thread can offer to this queue through writeValue(byte[]); only the sending thread polls
	 * it, and disconnectedDevice empties it.
	 */
	private ConcurrentLinkedQueue<BuleToothSendData> mSendDataQueue = new ConcurrentLinkedQueue<BuleToothSendData>();
	/**
	 * Volatile so that the sending thread sees the false written by getInstance; the loop then
	 * ends once its current sleep is over.
	 */
	private volatile boolean mSending = true;

	private Handler mHandler;

	private CubicBLEDevice(Context context, BluetoothDevice device) {
		super(context, device);
		// A no-argument Handler binds to the constructing thread's Looper, so getInstance must run
		// on a thread that has one; the Handler is used to show toasts from the sending thread.
		mHandler = new Handler();
		// Clearing the flag makes later getInstance calls return this instance instead of building
		// another one.
		BlueToothManage.mResetBuletooth = false;
		startMessageQueue();
	}

	private void startMessageQueue() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (mSending) {
					if (!mSendDataQueue.isEmpty()) {
						writeValue(mSendDataQueue.poll());
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * A frame polled while BlueToothManage reports no connection only produces a toast and is not
	 * sent again.
	 */
	private void writeValue(BuleToothSendData btSendData) {
		if (bleService != null) {
			if (!BlueToothManage.BlueToothConnected) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Util.showToast(R.string.bluetooth_disconnected);
					}
				});
				return;
			}
			List<BluetoothGattService> bleServices = bleService.getSupportedGattServices(device);
			for (BluetoothGattService gattService : bleServices) {
				// For a UUID whose most significant bits are 0x0000ffe500001000, toHexString drops
				// the leading zeros and gives ffe500001000, so the key is ffe5.
				String bluetoothGattServiceUUID = Long
						.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String bluetoothGattCharacteristicUUID = Long.toHexString(
							gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);

					// Every characteristic that matches both keys receives the frame, not only the
					// first one.
					if (bluetoothGattServiceUUID.equals(btSendData.serviceUUID)) {
						if (btSendData.characteristicUUID.equals(bluetoothGattCharacteristicUUID)) {

							// Payloads over 20 bytes are sent in 20-byte chunks
							int lengthData = btSendData.value.length;
							if (lengthData > 20) {
								int setNumber;
								// setNumber is the chunk count rounded up: 45 bytes gives 45 / 20
								// + 1 = 3.
								if (lengthData % 20 == 0) {
									setNumber = lengthData / 20;
								} else {
									setNumber = lengthData / 20 + 1;
								}

								for (int i = 0; i < setNumber; i++) {
									int lengthPart;
									// All chunks are full except a partial last one: for 45 bytes
									// the lengths are 20, 20 and 45 % 20 = 5.
									if ((i + 1) * 20 <= lengthData) {
										lengthPart = 20;
									} else {
										lengthPart = lengthData % 20;
									}
									try {
										// Each chunk waits 10 ms on the sending thread, which adds
										// to the 200 ms between queued frames.
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									gattCharacteristic.setValue(subBytes(btSendData.value, i * 20, lengthPart));
									writeValue(gattCharacteristic);
								}
							} else {
								gattCharacteristic.setValue(btSendData.value);
								writeValue(gattCharacteristic);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies count bytes starting at begin; begin + count must not exceed src.length, or the copy
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++) {
			bs[i - begin] = src[i];
		}
		return bs;
	}

	/**
	 * The check-then-replace is not synchronized, so callers share whatever instance was stored
	 * last.
	 */
	public static CubicBLEDevice getInstance(Context context) {
		if (mInstance == null || BlueToothManage.mResetBuletooth) {
			if (mInstance != null) {
				mInstance.mSending = false;
			}
			mInstance = new CubicBLEDevice(context, BlueToothManage.getInstance(context).getCurBluetoothDevice());
		}
		return mInstance;
	}

	@Override
	public void disconnectedDevice() {
		// Frames still queued are dropped so that the sending thread does not write them after the
		// disconnect.
		if (mSendDataQueue != null) {
			mSendDataQueue.clear();
		}
		super.disconnectedDevice();
	}

	@Override
	protected void discoverCharacteristicsFromService() {
		if (bleService != null) {
			List<BluetoothGattService> bleServices = bleService.getSupportedGattServices(device);
			for (BluetoothGattService gattService : bleServices) {
				String bluetoothGattServiceUUID = Long
						.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String bluetoothGattCharacteristicUUID = Long.toHexString(
							gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
					if (bluetoothGattServiceUUID.equals("ffc0") && bluetoothGattCharacteristicUUID.equals("ffc2")) {
						setCharacteristicNotification(gattCharacteristic, true);
					}
					if (bluetoothGattServiceUUID.equals("ffc0") && bluetoothGattCharacteristicUUID.equals("ffc1")) {
						String password;
						// The password is written as two copies joined together, encoded with
						// String.getBytes and the platform default charset.
						password = Util.BuletoothPassword + Util.BuletoothPassword;
						gattCharacteristic.setValue(password.getBytes());
						writeValue(gattCharacteristic);
					}
				}
			}
		}
	}

	public void setChannelNotification() {
		setNotification("ffe0", "ffe4", true);

	}

	public void setNotification(String serviceUUID, String characteristicUUID, boolean enable) {
		if (bleService != null) {
			List<BluetoothGattService> bleServices = bleService.getSupportedGattServices(device);
			for (BluetoothGattService gattService : bleServices) {
				String bluetoothGattServiceUUID = Long
						.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String bluetoothGattCharacteristicUUID = Long.toHexString(
							gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
					if (bluetoothGattServiceUUID.equals(serviceUUID)
							&& characteristicUUID.equals(bluetoothGattCharacteristicUUID)) {
						setCharacteristicNotification(gattCharacteristic, enable);
					}
				}
			}
		}
	}

	/**
	 * Writes the string at once in pieces of up to 20 characters, with no-response writes, so that
	 * 45 characters go out as 20, 20 and 5.
	 */
	public void writeValue(String serviceUUID, String characteristicUUID, String value) {
		if (bleService != null) {
			List<BluetoothGattService> bleServices = bleService.getSupportedGattServices(device);
			for (BluetoothGattService gattService : bleServices) {
				String bluetoothGattServiceUUID = Long
						.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String bluetoothGattCharacteristicUUID = Long.toHexString(
							gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
					if (bluetoothGattServiceUUID.equals(serviceUUID)
							&& characteristicUUID.equals(bluetoothGattCharacteristicUUID)) {
						int lengthData = value.length();
						int lengthPart;
						int lengthCmd = 0;
						while (lengthData > 0) {
							if (lengthData > 20) {
								lengthPart = 20;
							} else if (lengthData > 0) {
								lengthPart = lengthData;
							} else {
								return;
							}
							String Cmd = value.substring(0 + lengthCmd, lengthPart + lengthCmd);
							gattCharacteristic.setValue(Cmd);
							gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							writeValue(gattCharacteristic);

							lengthData -= lengthPart;
							lengthCmd += lengthPart;
						}
					}
				}
			}
		}
	}

	/**
	 * Issues a read request for each characteristic that matches both keys.
	 */
	public void readValue(String serviceUUID, String characteristicUUID) {
		if (bleService != null) {
			List<BluetoothGattService> bleServices = bleService.getSupportedGattServices(device);
			for (BluetoothGattService gattService : bleServices) {
				String bluetoothGattServiceUUID = Long
						.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String bluetoothGattCharacteristicUUID = Long.toHexString(
							gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
					if (bluetoothGattServiceUUID.equals(serviceUUID)
							&& characteristicUUID.equals(bluetoothGattCharacteristicUUID)) {
						readValue(gattCharacteristic);
					}
				}
			}
		}
	}

	/**
	 * Spaces at the ends are trimmed before the hex text becomes bytes, and the result is queued
	 * rather than written.
	 */
	public void sendCmd(String serviceUUID, String characteristicUUID, String Cmd) {
		writeValue(serviceUUID, characteristicUUID, HexTools.hexStringToBytes(Cmd.trim()));
	}

	public void writeValue(String serviceUUID, String characteristicUUID, byte[] lbValue) {
		BuleToothSendData SendData = new BuleToothSendData();
		SendData.characteristicUUID = characteristicUUID;
		SendData.serviceUUID = serviceUUID;
		SendData.value = lbValue;
		// Logs the whole frame as hex before it enters the queue.
		LogU.d("btdata=send==" + HexTools.byte2Hex(lbValue));
		if (mSendDataQueue != null) {
			mSendDataQueue.offer(SendData);
		}

	}

	public void shakehands() {
		byte[] data = new byte[1];
		data[0] = 0x02;
		sendData(Constans.HANDSHAKE_SEND_CMD, Constans.CONNECT_GROUP_CMD, data);
	}

	/**
	 * Every framed command is queued for characteristic ffe9 on service ffe5.
	 */
	public void sendData(byte Cmd, byte CmdGroup, byte[] data) {
		writeValue("ffe5", "ffe9", formatData(Cmd, CmdGroup, data));
	}

	/**
	 * The frame layout is 0xAA, 0x55, length, Cmd, CmdGroup, payload, checksum. For example,
	 * shakehands' one-byte payload 0x02 gives a 7-byte frame whose last byte is 0x07 ^ Cmd ^
	 * CmdGroup ^ 0x02.
	 */
	private byte[] formatData(byte Cmd, byte CmdGroup, byte[] data) {
		// 检验码Datalen只要一个字节
		byte Datalen;
		int senddatalen = 0;
		if (data != null) {
			senddatalen = data.length;
		}
		// The length counts the whole frame, including the two header bytes and the checksum.
		// Above 121 payload bytes the cast makes Datalen negative, and the array allocation then
		// throws NegativeArraySizeException.
		Datalen = (byte) (senddatalen + 6);
		byte frame[] = new byte[Datalen];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) 0x55;
		frame[2] = Datalen;
		frame[3] = Cmd;
		frame[4] = CmdGroup;

		int i;

		// 开始进行校验
		byte PatityBit;
		// The checksum XORs the length, the command, the group and each payload byte; the 0xAA
		// 0x55 header is not included.
		PatityBit = (byte) (Datalen ^ Cmd);
		PatityBit = (byte) (frame[4] ^ PatityBit);

		for (i = 0; i < senddatalen; i++) {
			PatityBit = (byte) (data[i] ^ PatityBit);
			frame[i + 5] = data[i];
		}

		frame[Datalen - 1] = PatityBit;

		return frame;
	}

	/**
	 * A null payload yields a 6-byte frame whose checksum is Datalen ^ Cmd ^ CmdGroup.
	 */
	public void getSD(byte CmdGroup) {
		sendData(Constans.GET_SD_CMD, CmdGroup, null);
	}

	public void getLensParameters(byte CmdGroup) {
		sendData(Constans.GET_LENS_PARAMETERS_CMD, CmdGroup, null);
	}

	public void getGlobalParameters(byte CmdGroup) {
		sendData(Constans.GLOBAL_PARAMETERS_CMD, CmdGroup, null);
	}

	public void getHeartBeat(byte CmdGroup) {
		sendData(Constans.HEART_BEAT_CMD, CmdGroup, null);
	}
}
