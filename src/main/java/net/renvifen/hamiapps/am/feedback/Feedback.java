package net.renvifen.hamiapps.am.feedback;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and status codes for the feedback table; FeedbackProvider builds its schema and
 * projection map from these names.
 */
public class Feedback implements BaseColumns {
	
	private Feedback() {}

	/**
	 * Path segment "0" matches the provider's "#" pattern (ALL); appending a row id gives "#/#"
	 * (BY_ID).
	 */
	public static final Uri CONTENT_URI = 
			Uri.parse("content://" + FeedbackProvider.AUTHORITY + "/" + "0" + "/");
	
	// The MIME type of {@link #CONTENT_URI} providing a directory of feedback data.
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hamiapps.feedback";

    // The MIME type of a {@link #CONTENT_URI} sub-directory of a single feedback data.
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hamiapps.feedback";

    // The default sort order for feedback
    public static final String DEFAULT_SORT_ORDER = "create_time DESC";

    // The type of feedback
    // <P>Type: INTEGER</P>
    public static final String TYPE = "type";
    
    // The URL string associated with the feedback
    // <P>Type: TEXT</P>
    public static final String URL = "URL";
    
    // The user-agent associated with the feedback
    // <P>Type: TEXT</P>
    public static final String USER_AGENT = "user_agent";

    // The binary data containing the result of this feedback
    // <P>Type: BLOB</P>
    public static final String DATA = "data";

    // feedback status (see Feedback.Status for details)
    // <P>Type: INTEGER</P>
    public static final String STATUS = "status";

    // Number of times this feedback request has failed
    // <P>Type: INTEGER<P>
    public static final String FAILURE_COUNT = "failure_count";
    
    // The date & time this feedback request was last modified
    // <P>Type: BIGINT</P>
    public static final String LAST_MODIFIED_TIME = "last_modified_time";

    // The date & time this feedback request was created
    // <P>Type: BIGINT</P>
    public static final String CREATE_TIME = "create_time";

	// Constants used to indicate the type of data
	public final class Type {
		
		/**
		 * Stored in the TYPE column; the provider writes UNKNOWN when an insert leaves TYPE out.
		 */
		public final static int UNKNOWN = 0;

		public final static int INSTALL_NOTIFY = 1;
		
		public final static int RUNNING_LOG = 2;
	}
	
	// Constants used to indicate the status of a feedback request
	public final class Status {

		/**
		 * NEW is the provider's default status on insert.
		 */
		public static final int NEW = 0;
		
		public static final int PENDING = 1;

		public static final int SENDING = 2;

		public static final int FAILURE = 3;

		/**
		 * SUCCESS and CANCELED are the only values FeedbackInfo.isCompleted() treats as done.
		 */
		public static final int SUCCESS = 4;
		
		public static final int CANCELED = 5;
	}
}
