/*
 * Reads the whole response body into bytes and decodes it with the charset named in the
 * Content-Type header, or with the default charset. When the header names none, it searches the
 * text for an HTML meta http-equiv Content-Type tag and decodes again with the charset found
 * there. An unsupported charset name falls back to the default. The chosen charset and text stay
 * in fields for getCharset and getText until the next call; action is synchronized so calls do not
 * interleave their writes to these fields.
 */
package dormeTix.simulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符流handler，用于将响应数据转换文字，默认判断字符集顺序为：<br>
 * 先从ContentType中获取，如果没有则从body中获取，还没有则使用默认字符集<br>
 * 如果出力中途遇到字符集错误，则使用默认字符集还原文字
 */
public class TextHandler implements ExploreAction {
	
	private String defaultCharset;
	private boolean bOutput;
	private Pattern charsetPattern;
	private Pattern bodyContentTypePattern;
	protected String charset;
	protected String textContent = "";
	
	/**
	 * 字符流handler，用于将响应数据转换文字
	 * @param defaultCharset 默认使用的字符集
	 * @param bOutput 是否在转换时输出到控制台
	 */
	public TextHandler(String defaultCharset, boolean bOutput) {
		this.defaultCharset = defaultCharset;
		this.charset = defaultCharset;
		this.bOutput = bOutput;
		// Stops at ';' or a quote, so "text/html; charset=GBK" yields "charset=GBK" and a meta
		// content ending in charset=utf-8" stops before the closing quote.
		charsetPattern = Pattern.compile("charset\\s*=\\s*[^;'\"]+", Pattern.CASE_INSENSITIVE);
		bodyContentTypePattern = Pattern.compile("<meta\\s+http-equiv\\s*=\\s*['\"]\\s*Content-Type\\s*['\"][^>]*>", Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * 字符流handler，用于将响应数据转换文字,默认使用utf-8编码，转换时输出到控制台
	 */
	public TextHandler() {
		// Defaults to utf-8 with console output on, through the one-argument constructor.
		this("utf-8");
	}
	
	/**
	 * 字符流handler，用于将响应数据转换文字
	 * @param defaultCharset
	 */
	public TextHandler(String defaultCharset) {
		this(defaultCharset, true);
	}
	
	public String getCharset() {
		return charset;
	}
	
	public String getText() {
		return textContent;
	}
	
	public boolean getOutput() {
		return this.bOutput;
	}
	
	public void setOutput(boolean bOutput) {
		this.bOutput = bOutput;
	}
	
	public synchronized void action(HttpURLConnection conn) throws IOException {
		String contentType = conn.getContentType();
		if(contentType == null) contentType = "";
		
		Matcher headerCharsetMatcher = charsetPattern.matcher(contentType);
		boolean bCharsetFound = false;
		// Reset on every call, so a charset found in an earlier response does not carry over to
		// this one.
		charset = defaultCharset;
		if(headerCharsetMatcher.find()) {
			charset = headerCharsetMatcher.group().split("=")[1].trim();
			bCharsetFound = true;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		InputStream httpIn = conn.getInputStream();
		int readCount = httpIn.read(buf);
		while(readCount > 0) {
			bout.write(buf, 0, readCount);
			readCount = httpIn.read(buf);
		}
		byte[] contentBytes = bout.toByteArray();
		try {
			// A name the platform does not support falls back to the default charset. If the
			// default itself is unsupported, the exception escapes to the caller.
			textContent = new String(contentBytes, charset);
		} catch(UnsupportedEncodingException enEx) {
			charset = defaultCharset;
			textContent = new String(contentBytes, defaultCharset);
		}
		
		if(!bCharsetFound) {
			// The meta tag is searched in text decoded with the default or header charset, so the
			// tag's ASCII letters must survive that decoding for it to be found.
			Matcher bodyContentTypeMatcher = bodyContentTypePattern.matcher(textContent);
			if(bodyContentTypeMatcher.find()) {
				Matcher bodyCharsetMatcher = charsetPattern.matcher(bodyContentTypeMatcher.group());
				if(bodyCharsetMatcher.find()) {
					charset  = bodyCharsetMatcher.group().split("=")[1].trim();
					try {
						textContent = new String(contentBytes, charset);
					} catch(UnsupportedEncodingException enEx) {
						charset = defaultCharset; // textContent is already decoded with it
					}
				}
			}
		}
		if(bOutput) {
			System.out.println(textContent);
		}
	}

}
