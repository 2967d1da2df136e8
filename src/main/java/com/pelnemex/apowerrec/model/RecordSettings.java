package com.pelnemex.apowerrec.model;

public class RecordSettings {
	private String title = "";
	private String message = "";
	/**
	 * The texts of a NormalAlertDialog. The cancel button and the layout's line spacing are both
	 * kept by default; every string field defaults to empty rather than null.
	 */
	private boolean cancelShown = true;
	private boolean lineSpacingKept = true;
	private String sureText = "";
	private String cancelText = "";

	public boolean isLineSpacingKept() {
		return lineSpacingKept;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isCancelShown() {
		return cancelShown;
	}

	public void setCancelShown(boolean cancelShown) {
		this.cancelShown = cancelShown;
	}

	public String getSureText() {
		return sureText;
	}

	public void setSureText(String sureText) {
		this.sureText = sureText;
	}

	public String getCancelText() {
		return cancelText;
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}
}
