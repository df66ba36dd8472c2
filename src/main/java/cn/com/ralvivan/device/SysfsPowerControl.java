/*
 * Switches the 5 V output and the CPU2 GPIO on or off by writing 1 or 0 into sysfs nodes through
 * ShellUtils.
 */
package cn.com.ralvivan.device;

public class SysfsPowerControl implements PowerControl {

	private final String platformName;

	public SysfsPowerControl() {
		this.platformName = "SYSCTL_7627";
	}

	@Override
	public void enable5vOutput() {
		String command = "";
		// The echo works only if the shell process may write to this node; the output lines are
		// discarded, so the caller is not told about a failure.
		command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ShellUtils.runCommand(command);
	}

	@Override
	public void disable5vOutput() {
		String command = "";
		command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ShellUtils.runCommand(command);
	}

	@Override
	public void enableCpu2Gpio() {
		String command = "";
		 
			command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		 
		ShellUtils.runCommand(command);
	}

	@Override
	public void disableCpu2Gpio() {
		String command = "";
		 
		command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
	 
	ShellUtils.runCommand(command);
	}
}
