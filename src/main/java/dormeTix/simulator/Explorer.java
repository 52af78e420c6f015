/*
 * Emulates a browser over HttpURLConnection. Each explore call opens an http or https connection
 * and sets the user agent, extra headers, a Referer taken from the previous call's URL, and a
 * Cookie header built from stored cookies. It then sends any POST body and reads Set-Cookie
 * headers back into storage. Cookies sit in one two-level table per instance, shared by all calls,
 * and can be cleared, listed, or serialized to and from bytes or streams. When a handler is given
 * it consumes the response and explore returns null.
 */
package dormeTix.simulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 浏览器模拟器，发送HTTP/HTTPS请求模拟浏览器地址访问，并管理访问过程中产生的cookie.<br>
 */
public class Explorer
{
	private String agent;
	/**
	 * Outer key is host plus path, for example "host.example/a/b.html" or "host.example/"; inner
	 * key is the cookie name. Lookups use exact keys only, with no prefix matching between paths.
	 */
	private Hashtable<String, Hashtable<String, Cookie>> cookieContainer;
	/**
	 * URL of the previous explore call on this instance, sent as Referer on the next one; it is
	 * updated before the request is made, so a failed request still becomes the next Referer.
	 */
	private String lastUrl;
	
	public final static String EXPLORER_IE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
	public final static String EXPLORER_GOOGLE = "Mozilla/4.0 (compatible; MSIE 5.00; Windows 98)";
	public final static String EXPLORER_FIREFOX = "Mozilla/5.0 (Windows NT 5.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2";
	public final static String EXPLORER_OPERA = "Opera/9.80 (Windows NT 5.1; U; zh-cn) Presto/2.9.168 Version/11.51";
	public final static String EXPLORER_SAFARI = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/534.50 (KHTML, like Gecko) Version/5.1 Safari/534.50";
	public final static String EXPLORER_SOGOU_COMPAT = EXPLORER_GOOGLE;
	public final static String EXPLORER_SOGOU_WEBKIT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.3 (KHTML, like Gecko) Chrome/6.0.472.33 Safari/534.3 SE 2.X MetaSr 1.0";
	public final static String HTTP_GET = "GET";
	public final static String HTTP_POST = "POST";
	
	private final static String defaultAgent = EXPLORER_IE8;
	/**
	 * Captures the leading name=value pair up to the first semicolon, so "sid=abc; path=/" yields
	 * "sid=abc".
	 */
	private static final Pattern valuePattern = Pattern.compile("^[^=]+=[^;]+");
	private static final Pattern pathPattern = Pattern.compile("path=[^;]+", Pattern.CASE_INSENSITIVE);
	private static final Pattern expiresPattern = Pattern.compile("expires=[^;]+", Pattern.CASE_INSENSITIVE);
	/**
	 * Fixed to English so month and weekday names in expiry dates parse and print the same
	 * whatever the default locale is; pattern set below is "E, dd-MMM-yyyy HH:mm:ss z".
	 */
	private static final SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.ENGLISH);
	static {
		dateFormat.applyPattern("E, dd-MMM-yyyy HH:mm:ss z");
	}
	private static final Pattern httpPattern = Pattern.compile("^http://", Pattern.CASE_INSENSITIVE);
	private static final Pattern httpsPattern = Pattern.compile("^https://", Pattern.CASE_INSENSITIVE);
	/**
	 * Static, so one context is built on the first https request and reused by every instance
	 * afterwards.
	 */
	private static SSLContext sslContext;
	
	/**
	 * 构建一个使用默认http agent的浏览器模拟器
	 */
	public Explorer() {
		this(defaultAgent);
	}
	
	/**
	 * 构建一个使用指定http agent的浏览器模拟器
	 * @param agent 期望使用的agent
	 */
	public Explorer(String agent) {
		this.agent = agent;
		cookieContainer = new Hashtable<String, Hashtable<String,Cookie>>();
	}
	
	/***
	 * 分配一个浏览器模拟请求
	 * @param url 请求的url，必须是一个有效的url,如http://host.example/,必须包含路径部分,否则cookie无法正确,如果只需访问主页，请加/
	 * @param method 请求方法，使用POST或是GET
	 * @param headers 附加的请求头，可以为null
	 * @param postContent post数据
	 * @param handler 响应处理器，为null时由调用者自行读取响应
	 * @return HttpURLConnection HttpURLConnection对象，可以用此对象读response；如果指定了handler则返回null
	 * @throws java.io.IOException 如果url不能被正确解析为URL,或者不能正确链接
	 */
	public HttpURLConnection explore(String url, String method, Map<String, String> headers, String postContent, ExploreAction handler) throws IOException {
		URL urlObj = new URL(url);
		HttpURLConnection conn = null;
		// The scheme is checked on the raw string, case-insensitively; a URL that parses but uses
		// another scheme, such as ftp, throws IllegalArgumentException.
		if(httpPattern.matcher(url).find()) {
			conn = (HttpURLConnection)urlObj.openConnection();
		} else if(httpsPattern.matcher(url).find()) {
			try {
				if(sslContext == null) {
					sslContext = SSLContext.getInstance("SSL");
					// 使用系统默认的证书校验
					sslContext.init(null, null, new SecureRandom());
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) urlObj.openConnection();
				httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
				conn = httpsConn;
			} catch (NoSuchAlgorithmException algorExp) {
				throw new IOException("无法找到ssl算法", algorExp);
			} catch (KeyManagementException keyExp) {
				throw new IOException("无法初始化ssl", keyExp);
			}
		} else {
			throw new IllegalArgumentException("不支持的协议，仅支持http,https");
		}
		
		// Matching ignores case, so "post" is accepted and sent as "POST"; any other method throws
		// before the agent or cookies are set.
		if(method.equalsIgnoreCase(HTTP_GET)) {
			conn.setRequestMethod(HTTP_GET);
		} else if(method.equalsIgnoreCase(HTTP_POST)) {
			conn.setRequestMethod(HTTP_POST);
		} else {
			throw new IllegalArgumentException("Invalid http method,legal value is one of GET,POST");
		}
		
		// Set before the extra headers, so a "User-Agent" entry in headers replaces it.
		conn.setRequestProperty("User-Agent", agent);
		if(headers != null) {
			Iterator<String> keys = headers.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				conn.setRequestProperty(key, headers.get(key));
			}
		}
		
		if(lastUrl != null) {
			conn.setRequestProperty("Referer", lastUrl);
		}
		lastUrl = urlObj.toString();
		
		//获取后缀名请求的cookie
		String cookie_header = "";
		Hashtable<String,Cookie> cookies = getCookies(urlObj.getHost()+urlObj.getPath());
		Enumeration<String> cookieNames = cookies.keys();
		while(cookieNames.hasMoreElements()) {
			String key = cookieNames.nextElement();
			Cookie cookie = cookies.get(key);
			// 判断是否过期
			long timeNow = Calendar.getInstance().getTimeInMillis();
			// An expiry of 0 marks a session cookie that is never dropped here. Removing during
			// the walk is allowed because Hashtable key enumerations are not fail-fast.
			if(cookie.getExpires() > 0 && cookie.getExpires() < timeNow) { // 已经过期
				cookies.remove(key); // 删除已经过期cookie
				continue;
			}
			cookie_header +=key+"="+cookie.getValue()+";";
		}
		//获取根目录Cookie
		Hashtable<String,Cookie> rootCookies = getCookies(urlObj.getHost()+"/");
		cookieNames = rootCookies.keys();
		while(cookieNames.hasMoreElements()) {
			String key = cookieNames.nextElement();
			Cookie cookie = rootCookies.get(key);
			// 判断是否过期
			long timeNow = Calendar.getInstance().getTimeInMillis();
			if(cookie.getExpires() > 0 && cookie.getExpires() < timeNow) { // 已经过期
				rootCookies.remove(key); // 删除已经过期cookie
				continue;
			}
			cookie_header +=key+"="+cookie.getValue()+";";
		}
		if(!cookie_header.equals("")) {
			// Drops the trailing ';', so "a=1;b=2;" becomes "a=1;b=2".
			cookie_header = cookie_header.substring(0,cookie_header.length()-1);
			conn.setRequestProperty("Cookie", cookie_header);
		}
				
		// Compares against the normalised method, so only POST writes a body. postContent must
		// then be non-null, and it is encoded with the platform default charset.
		if(conn.getRequestMethod().equals(HTTP_POST)) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(postContent.getBytes());
		}
		
		// getHeaderFields makes the request and reads the response, so all request headers and the
		// body must be in place before this line.
		List<String> set_cookie = conn.getHeaderFields().get("Set-Cookie");
		
		if(set_cookie!=null) {
			for(int i=0;i<set_cookie.size();i++) {
				String cookie = set_cookie.get(i);
				try {
					Matcher m = valuePattern.matcher(cookie);
					if(m.find()) {
						String[] name_value = m.group().split("=", 2);
						String name = name_value[0];
						String value = name_value[1];
						// Without a path attribute the cookie is stored under the request path
						// itself, so it is sent back only to that exact path.
						String path = urlObj.getPath();
						m = pathPattern.matcher(cookie);
						if(m.find()) {
							path = m.group().split("=")[1];
						}
						// Stays 0 when no expires attribute is present, which later code treats as
						// a session cookie.
						long expires = 0;
						m = expiresPattern.matcher(cookie);
						if(m.find()) {
							String[] expires_value = m.group().split("=");
							// "01-Jan-2030" and the standard "01 Jan 2030" both read as dateFormat's dashed form
							expires = dateFormat.parse(expires_value[1].replaceFirst("(\\d+) (\\w+) (\\d+)", "$1-$2-$3")).getTime();
						}
						Hashtable<String, Cookie>  setCookies = getCookies(conn.getURL().getHost()+path);
						// A value of "deleted" removes that name from the table at this host and
						// path instead of storing it.
						if(value.equals("deleted")) {
							setCookies.remove(name);
						}else{
							Cookie newCookie = new Cookie(name, value, conn.getURL().getHost(), path, expires);
							setCookies.put(name, newCookie);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					System.err.println("处理Set-Cookie头部时出错");
				}
			}
		}
		if(handler != null) {
			handler.action(conn);
			// The handler has already consumed the response, so null is returned to make the
			// caller open a new connection.
			conn = null; // 让调用者重启一个连接
		}
		return conn;
	}
	
	/**
	 * 清空所有缓存的cookie
	 */
	public void clearCookie() {
		cookieContainer.clear();
	}
	
	/**
	 * 将浏览器模拟器产生的cookie保存到流中
	 * @param out 要写入cookie的流
	 * @return 是否保存成功
	 */
	public boolean saveCookieToStream(OutputStream out) {
		// Returns false when serialization yields null or the write throws; the stream is flushed
		// but never closed, so the caller owns it.
		boolean saved = false;
		try {
			byte[] cookieBytes = saveCookieToBytes();
			if(cookieBytes != null) {
				out.write(cookieBytes);
				out.flush();
				saved = true;
			}
		} catch (IOException e) {
		}
		return saved;
	}
	
	/**
	 * 保存浏览器产生的Cookie到字节数组
	 * @return 存放cookie的字节数组，如果在写过程发生了任何错误则返回null
	 */
	public byte[] saveCookieToBytes() {
		byte[] bs = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Serializes the whole table, so every stored Cookie must be Serializable. A
			// NotSerializableException is an IOException and leads to a null result.
			ObjectOutputStream objectOut = new ObjectOutputStream(bout);
			objectOut.writeObject(cookieContainer);
			bs = bout.toByteArray();
		} catch (IOException e) {
		}
		return bs;
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * 读取字节数组中包含的cookie
	 * @param cookieBytes 包含cookie的字节数组
	 * @return 是否读取成功
	 */
	public boolean readCookieFromBytes(byte[] cookieBytes) {
		boolean loaded = false;
		
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(cookieBytes);
			ObjectInputStream objectIn = new ObjectInputStream(bin);
			Object cookieObj = objectIn.readObject();
			// Only a Hashtable replaces the current table, and its entries are not checked. On any
			// failure the existing cookies stay as they were.
			if(cookieObj instanceof Hashtable<?,?>) {
				cookieContainer = (Hashtable<String, Hashtable<String, Cookie>>) cookieObj;
				loaded = true;
			}
		} catch (IOException | ClassNotFoundException
				| ClassCastException ignored) {
		}
		
		return loaded;
	}

	/**
	 * 读取流中包含的cookie
	 * @param in 包含cookie的流
	 * @return 是否读取成功
	 */
	public boolean readCookieFromStream(InputStream in) {
		boolean loaded = false;
		
		// Reads the stream to its end in 64 KB chunks before deserializing; the stream is not
		// closed here.
		byte[] buf = new byte[65536];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int n;
		try {
			n = in.read(buf);
			while(n != -1) {
				bout.write(buf, 0, n);
				n = in.read(buf);
			}
			byte[] cookieBytes = bout.toByteArray();
			loaded = readCookieFromBytes(cookieBytes);
		} catch (IOException ignored) {
		}
		
		return loaded;
	}
	
	//获取指定路径的Set-Cookie
	private Hashtable<String,Cookie> getCookies(String hostAndPath) {
		// On a miss it creates and registers an empty table. Callers can therefore put into the
		// returned table and have the cookie stored, but even a plain lookup adds an empty entry.
		Hashtable<String, Cookie> cookies = cookieContainer.get(hostAndPath);
		if(cookies == null){
			cookies = new Hashtable<String, Cookie>();
			cookieContainer.put(hostAndPath, cookies);
		}
		return cookies;
	}
	
	/**
	 * 列出当前explorer中缓存的所有cookie
	 */
	public void listCookie(){
		Enumeration<Hashtable<String,Cookie>> enumeration = cookieContainer.elements();
		while(enumeration.hasMoreElements()) {
			Hashtable<String,Cookie> cookies = enumeration.nextElement();
			Enumeration<Cookie> cookieEnum = cookies.elements();
			while(cookieEnum.hasMoreElements()) {
				Cookie cookie = cookieEnum.nextElement();
				Calendar expireCalendar = null;
				// An expiry of 0 is printed as "session"; other values are formatted with
				// dateFormat.
				if(cookie.getExpires() > 0) {
					expireCalendar = Calendar.getInstance();
					expireCalendar.setTimeInMillis(cookie.getExpires());
				}
				System.out.println("保存的Cookie<"+cookie.getHost()+">: name="+cookie.getName()+";value="+cookie.getValue()+";path="+cookie.getPath()+";expire="+(expireCalendar==null?"session":dateFormat.format((expireCalendar.getTime())))  );
			}
		}
	}
}
