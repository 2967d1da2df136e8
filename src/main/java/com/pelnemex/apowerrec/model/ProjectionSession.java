package com.pelnemex.apowerrec.model;

import android.media.projection.MediaProjection;

/**
 * Pairs a projection with the path a recording is saved to; both fields are public and may be
 * replaced at any time.
 */
public class ProjectionSession {

	public MediaProjection projection;
	public String savePath;

	public ProjectionSession(MediaProjection projection, String savePath) {
		this.projection = projection;
		this.savePath = savePath;
	}
}
