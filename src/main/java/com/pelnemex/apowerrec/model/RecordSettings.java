package com.pelnemex.apowerrec.model;

public class RecordSettings {
	private String fileName = "";
	private String filePath = "";
	/**
	 * Audio and mic capture both default to on; every string field defaults to empty rather than
	 * null.
	 */
	private boolean audioEnabled = true;
	private boolean micEnabled = true;
	private String videoQuality = "";
	private String resolution = "";

	public boolean isMicEnabled() {
		return micEnabled;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public String getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(String videoQuality) {
		this.videoQuality = videoQuality;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
}
