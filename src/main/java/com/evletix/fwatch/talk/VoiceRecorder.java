/*
 * Records microphone audio to an AMR-NB file at fileDir/name with MediaRecorder. startRecording
 * works only while external storage is mounted and builds a recorder only when none exists.
 * stopRecording stops and releases it and returns the file path, or null when stopping failed.
 */
package com.evletix.fwatch.talk;

import android.media.MediaRecorder;
import android.os.Environment;

import com.evletix.player.util.FileUtil;

import java.io.File;

public final class VoiceRecorder {
	public MediaRecorder recorder = null;
	private String filePath;

	public final String stopRecording() {
		if (recorder != null) {
			recorder.setOnErrorListener(null);
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;
			}
			recorder.release();
			recorder = null;
		}
		return filePath;
	}

	/**
	 * 启动录音
	 */
	public final boolean startRecording(String fileDir, String name) {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			result = true;
			// When a recorder already exists the call still returns true without starting a new
			// one.
			if (recorder == null) {
				try {
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					FileUtil.ensureDir(fileDir);
					filePath = fileDir + File.separator + name;
					recorder.setOutputFile(filePath);
					recorder.prepare();
					recorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}
}
