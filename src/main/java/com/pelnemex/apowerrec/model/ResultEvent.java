/*
 * EventBus message; ScreenShotManager posts code 39 here after a screenshot attempt.
 */
package com.pelnemex.apowerrec.model;

public class ResultEvent {
	// 结果回调公共处理类，根据code来具体处理
	public int code;
	public Object data;
}
