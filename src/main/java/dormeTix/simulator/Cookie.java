/*
 * Holds one cookie kept by the browser simulator. Its name, value, host, path and expiry are set
 * once in the constructor and only read through getters. A fixed serialVersionUID keeps serialized
 * instances readable.
 */
package dormeTix.simulator;

import java.io.Serializable;

/**
 * 浏览器模拟器保存的一个cookie
 */
public class Cookie implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String host;
	private String path;
	private long expires;

	/**
	 * @param expires 过期时间(毫秒)，0表示会话cookie
	 */
	public Cookie(String name, String value, String host, String path, long expires) {
		this.name = name;
		this.value = value;
		this.host = host;
		this.path = path;
		this.expires = expires;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public long getExpires() {
		return expires;
	}
}
