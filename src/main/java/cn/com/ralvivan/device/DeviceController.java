/*
 * Lazily created singleton that forwards reader-module power switching to the 5V output and
 * serial-port switching to a CPU2 GPIO, both through one PowerControl.
 */
package cn.com.ralvivan.device;

/**
 * 读卡模块的上下电与串口开关, 通过 sysfs 节点控制.
 */
public class DeviceController {

	private static DeviceController instance;

	private final PowerControl powerControl = new SysfsPowerControl();

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized DeviceController getInstance() {
		if (instance == null) {
			instance = new DeviceController();
		}
		return instance;
	}

	public void powerOn() {
		powerControl.enable5vOutput();
	}

	public void powerOff() {
		powerControl.disable5vOutput();
	}

	public void enableSerialPort() {
		powerControl.enableCpu2Gpio();
	}

	public void disableSerialPort() {
		powerControl.disableCpu2Gpio();
	}
}
