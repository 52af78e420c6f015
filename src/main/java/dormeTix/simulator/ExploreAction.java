package dormeTix.simulator;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 自定义操作HttpURLConnection，用于自定义处理服务器响应
 */
public interface ExploreAction {
	/**
	 * 处理HttpURLConnection
	 * @param conn 自定义操作HttpConnection
	 */
	public void action(HttpURLConnection conn) throws IOException;
}
