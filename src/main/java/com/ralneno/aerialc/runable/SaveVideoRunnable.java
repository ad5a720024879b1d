/*
 * Builds a single-track MP4 from a raw H.264 file on whatever thread runs it, writing the
 * container through a FileChannel and reporting to the handler when one was given. The raw input
 * is removed only after the MP4 is written and the success message sent, so on any failure it
 * stays in place.
 */
package com.ralneno.aerialc.runable;

import android.os.Handler;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.ralneno.aerialc.ui.MainPresenter2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Turns the raw H.264 stream at inputPath into an MP4 at outputPath. A non-null handler gets
 * MainPresenter2.SAVE_VIDEO_FAIL on any failure and SAVE_VIDEO_DONE_MSG on success.
 */
public class SaveVideoRunnable implements Runnable {
	private static final String TAG = "SaveVideoRunnable";
	
	private String inputPath;
	private String outputPath;
	private Handler mHandler;
	
	
	public SaveVideoRunnable(String inputPath, String outputPath, Handler handler) {
		this.inputPath = inputPath;
		this.outputPath = outputPath;
		this.mHandler = handler;
	}

	/**
	 * Returns true when the file is absent or was deleted, and false only when File.delete reports
	 * failure; an exception is printed and also yields true. run ignores the result.
	 */
	private boolean deleteFile(String filePath) {
		File file = new File(filePath);
		boolean flag = true;
		try {
			if (file.exists()) {

				flag = file.delete();

			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = true;
			
		}
		return flag;
		
	}

	@Override
	public void run() {
		
		Log.d(TAG, "compress raw file with size " + new File(inputPath).length());
		
		H264TrackImpl h264Track = null;
		try {
			FileDataSourceImpl fileDataSource = new FileDataSourceImpl(inputPath);
			// A timescale of 100 with one tick per sample gives each frame 1/100 s, so 250 frames
			// become a 2.5 s clip whatever rate they were captured at.
			h264Track = new H264TrackImpl(fileDataSource, "eng", 100, 1);
		} catch (Exception e) {
			if(mHandler != null){
				mHandler.sendEmptyMessage(MainPresenter2.SAVE_VIDEO_FAIL);
			}
			Log.e(TAG, "init h264Track error", e);
			return;
		}

		Movie m = new Movie();
		m.addTrack(h264Track);

		Container container = new DefaultMp4Builder().build(m);
		File outputFile = new File(outputPath);
		FileChannel fc = null;
		try {
			fc = new FileOutputStream(outputFile).getChannel();
			container.writeContainer(fc);
			fc.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(mHandler != null){
				mHandler.sendEmptyMessage(MainPresenter2.SAVE_VIDEO_FAIL);
			}
			return;
		} finally {
			try {
				// h264Track is non-null here because a failed construction returned earlier;
				// closing it releases the input data source on both the success and failure paths.
				h264Track.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG);
		}
		deleteFile(inputPath);
	
	}
	
	public native int executeFFmpegCmd(String[] cmd);

}
