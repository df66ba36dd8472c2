/*
 * Runs shell commands through "sh -c" and returns their output as a list of lines, optionally
 * forwarding each line to an Android Handler as it is read. The other device classes build command
 * strings and pass them to runCommand.
 */
package cn.com.ralvivan.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellUtils {

	public final static List<String> runCommand(String cmd) {
		return runCommand(cmd, null);
	}

	public final static List<String> runCommand(String cmd, Handler handler) {
		List<String> rets = new ArrayList<String>();
		// Wrapping the command in sh -c lets the string use shell features such as redirection
		// with ">", which SysfsPowerControl relies on.
		String[] command = { "sh", "-c", cmd };
		try {
			Process ps = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					ps.getInputStream()), 2048);
			BufferedReader brError = new BufferedReader(new InputStreamReader(
					ps.getErrorStream()), 2048);
			StringBuilder sb = new StringBuilder();

			try {
				String ret = "";
				// Standard output is read to its end before standard error is read, so in the
				// returned list all stdout lines come first, followed by all stderr lines.
				while ((ret = br.readLine()) != null) {
					if (ret != null) {
						if (handler != null) {
							// Each line is posted as a message with what = 1 and its text under
							// the Bundle key "Result"; stderr lines are sent the same way, so the
							// receiver cannot tell the two streams apart.
							Message message = new Message();
							message.what = 1;
							Bundle b = new Bundle();
							b.putString("Result", ret);
							message.setData(b);
							handler.sendMessage(message);
						}

						rets.add(ret);
					}
				}

				ret = "";
				while ((ret = brError.readLine()) != null) {
					if (ret != null) {
						if (handler != null) {
							Message message = new Message();
							message.what = 1;
							Bundle b = new Bundle();
							b.putString("Result", ret);
							message.setData(b);
							handler.sendMessage(message);
						}

						rets.add(ret);
					}
				}


			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException the trace is printed and the lines collected up to that point are
		// returned; the exit status of the process is not checked.
		return rets;
	}
}
