package com.pelnemex.apowerrec.model;

import android.media.projection.MediaProjection;

/**
 * Pairs a projection with a name; both fields are public and may be replaced at any time.
 */
public class ProjectionSession {

	public MediaProjection projection;
	public String sessionName;

	public ProjectionSession(MediaProjection projection, String sessionName) {
		this.projection = projection;
		this.sessionName = sessionName;
	}
}
