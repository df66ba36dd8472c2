/*
 * Contract for recording audio into a file that callers fetch after recording.
 */
package com.sylaza.mobile.common.audio.record;

import java.io.File;

public interface IAudioRecorder {

	void start() throws Exception;

	void stop() throws Exception;

	void release() throws Exception;

	File getRecordFile();

}
