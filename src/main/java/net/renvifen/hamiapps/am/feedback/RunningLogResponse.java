/*
 * Holds a running-log result code that callers assign directly to the public field, and asks for a
 * retry unless that code is exactly ok, so null, 01, 99 or anything else retries.
 */
package net.renvifen.hamiapps.am.feedback;

public class RunningLogResponse {

	public static final String TAG = RunningLogResponse.class.getSimpleName();

	public static class ResultCode {
		public static final String SUCCESS = "ok";
		public static final String DATABASE_ERROR = "01";
		public static final String ERROR = "99";
	}

	public String mResultCode;

	/**
	 * @return true, if the request needs to retry.
	 */
	public boolean needRetry() {
		if (mResultCode == null || !mResultCode.equals(ResultCode.SUCCESS)) {
			return true;
		} else {
			return false;
		}
	}

}
