/*
 * Copies the response body to the stream given at construction, in 64 KB chunks until end of
 * stream, then flushes. Neither stream is closed, so the caller owns both.
 */
package dormeTix.simulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 数据出力handler
 */
public class OutputHandler implements ExploreAction {
	
	OutputStream out;

	/**
	 * 数据出力handler
	 * @param out 出力流
	 */
	public OutputHandler(OutputStream out) {
		this.out = out;
	}
	
	public void action(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		byte[] buffer = new byte[65536];
		int readCount = in.read(buffer);
		while(readCount != -1) {
			out.write(buffer, 0, readCount);
			readCount = in.read(buffer);
		}
		out.flush();
	}
}
