package net.renvifen.hamiapps.am.utility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An InputStream whose skip() skips all that it is asked to, for BitmapFactory on slow streams. */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // A skip of 0 does not by itself mean end of stream. Reading one byte tells the two
            // apart and still moves on by one.
            if (bytesSkipped == 0L) {
                if (read() < 0) {
                    break; // end of the stream
                }
                bytesSkipped = 1;
            }
            totalBytesSkipped += bytesSkipped;
        }
        // The total is less than n only at end of stream. For n of 0 or less it is 0.
        return totalBytesSkipped;
    }
}
