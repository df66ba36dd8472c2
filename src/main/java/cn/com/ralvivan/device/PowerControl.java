package cn.com.ralvivan.device;

public interface PowerControl {

	/**
	 * Switch the 5 V output on or off.
	 */
	void enable5vOutput();
	void disable5vOutput();
	
	/**
	 * drive the CPU2 GPIO high
	 */
	void enableCpu2Gpio();

	/**
	 * drive the CPU2 GPIO low
	 */
	void disableCpu2Gpio();
	
}
