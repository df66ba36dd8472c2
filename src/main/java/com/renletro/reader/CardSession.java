/*
 * Bluetooth serial session to the ID card reader. connect or connectTo opens an RFCOMM socket.
 * Every command then goes through exchange, which writes one frame and blocks for one reply frame.
 * openId, authId and readInfo are thin wrappers over exchange, and close drops the socket and
 * resets the state to 0.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renletro.frame.CommandFrame;

import java.io.DataInputStream;
import java.util.Arrays;

/**
 * 蓝牙身份证读卡器会话（SPP，服务 UUID 为 ReaderDriver.serviceUuid）。状态 3 为已连接。
 */
class CardSession {
	private final StateListener stateListener;
	private BluetoothSocket socket;
	private DataInputStream in;
	private int state = 0;

	CardSession(StateListener listener) {
		stateListener = listener;
	}

	int getState() {
		return state;
	}

	/** 连接第一个已配对的设备 */
	int connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns -1 with no adapter or no paired device. Otherwise it uses whichever device the
		// bonded set yields first.
		if (adapter == null || adapter.getBondedDevices().isEmpty())
			return -1;
		return connectTo(adapter.getBondedDevices().iterator().next().getAddress());
	}

	int connectTo(String address) {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(ReaderDriver.serviceUuid);
			socket.connect();
			in = new DataInputStream(socket.getInputStream());
			// State 3 is set only after both the socket and the input stream are ready.
			state = 3;
			return 0;
		} catch (Exception e) {
			ReaderLog.writeLog("bt connect: " + e);
			state = 0;
			return -1;
		}
	}

	/**
	 * Synchronized, so one caller's request and reply are not interleaved with another's. Any I/O
	 * or parse error gives null.
	 */
	synchronized CommandFrame exchange(CommandFrame frame) {
		try {
			socket.getOutputStream().write(frame.toBytes());
			socket.getOutputStream().flush();
			return CommandFrame.read(in);
		} catch (Exception e) {
			ReaderLog.writeLog("bt exchange: " + e);
			return null;
		}
	}

	/** 原始命令：按帧发出，返回应答帧字节 */
	byte[] send_cmd_to_reader(byte[] cmd) {
		// Byte 0 is the command, byte 1 the param and the rest the data. For example,
		// {0x90,0x00,0x01} sends command 0x90 and param 0 with one data byte. The reply comes back
		// as full frame bytes.
		if (cmd == null || cmd.length < 2)
			return null;
		CommandFrame resp = exchange(new CommandFrame().setCommand(cmd[0]).setParam(cmd[1])
				.setData(Arrays.copyOfRange(cmd, 2, cmd.length)));
		return resp == null ? null : resp.toBytes();
	}

	/** 打开身份证（命令 0x90） */
	CommandFrame openId() {
		return exchange(new CommandFrame().setCommand((byte) 0x90));
	}

	/** 把服务器的认证帧交给卡，返回卡的应答 */
	CommandFrame authId(CommandFrame frame) {
		return exchange(frame);
	}

	/** 把服务器的读信息帧交给卡，返回卡的应答 */
	CommandFrame readInfo(CommandFrame frame) {
		return exchange(frame);
	}

	/**
	 * The input stream field is not cleared here; connectTo replaces it.
	 */
	void close() {
		state = 0;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}
}
