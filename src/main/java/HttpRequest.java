/*
 * Fetches one URL on a background thread and passes the response text to the Racer method chosen
 * by mode. setRequest must be called before start, since run reads mode and url when it starts.
 * The body is read byte by byte with retries while the server answers FAIL, and any failure yields
 * null, which the Racer callbacks receive unchanged.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//Requests data from the server
public class HttpRequest implements Runnable
{
	private volatile Thread t = null;
	private String url = null;
	private boolean finished = false;
	Racer main = null;

	public static final int MODE_RACE_LIST = 0;
	public static final int MODE_RACE = 1;
	public static final int MODE_SCORE = 2;
	public static final int MODE_TIME_LIST = 3;
    public static final int MODE_FASTEST_TIME = 4;
	private int mode;

	/**
	 * Letters, digits and -_.!~*'() pass through and a space becomes +; any other char becomes its
	 * UTF-8 bytes, each % plus lowercase hex padded to two digits, so '/' gives %2f, a newline %0a
	 * and an e with an acute accent %c3%a9.
	 */
	public static String urlEncode(String source)
	{
		StringBuffer buffers = new StringBuffer();
		int length = source.length();
		for (int index = 0; index < length; ++index)
		{
			char c = source.charAt(index);
			if ('A' <= c && c <= 'Z') buffers.append(c);
			else if ('a' <= c && c <= 'z') buffers.append(c);
			else if ('0' <= c && c <= '9') buffers.append(c);
			else if (c == ' ') buffers.append('+');
			else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')')
				buffers.append(c);
			else
			{
				int[] bytes = c < 0x80 ? new int[] {c} : c < 0x800 ? new int[] {0xc0 | c >> 6, 0x80 | c & 0x3f}
					: new int[] {0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f};
				for (int b = 0; b < bytes.length; ++b)
				{
					String hex = Integer.toHexString(bytes[b]);
					if (hex.length() == 1) hex = "0" + hex;
					buffers.append("%" + hex);
				}
			}
		}
		return buffers.toString();
	}

	public HttpRequest(Racer main)
	{
		this.main = main;
	}

	public void setRequest(int mode, String URL)
	{
		this.mode = mode;
		url = URL;
	}

	/**
	 * Returns null if opening or reading throws, since the exception is swallowed; each byte read
	 * becomes one char, so multibyte text is not decoded.
	 */
	public String download(String url)
	{
		HttpConnection c = null;
		InputStream s = null;
		OutputStream os = null;
		StringBuffer b = new StringBuffer();
		String value = null;
		try
		{
			// The device platform string is sent as User-Agent, with Not_available when the
			// property is missing.
			String phoneModel = System.getProperty("microedition.platform");
			if (phoneModel == null) phoneModel = "Not_available";
			c = (HttpConnection)Connector.open(url);
			//Sets the request method to GET
			c.setRequestMethod(HttpConnection.GET);
			//Set the request header User-Agent field
			c.setRequestProperty("User-Agent", phoneModel);
			os = c.openOutputStream();
			s = c.openDataInputStream();
			int ch;
			while ((ch = s.read()) != -1) b.append((char)ch);
			value = b.toString();
		}
		catch (Exception e) {}
		finally
		{
			try
			{
				if (s != null) s.close();
				if (os != null) os.close();
				if (c != null) c.close();
			}
			catch (Exception err) {}
		}
		return value;
	}

	public void start()
	{
		finished = false;
		t = new Thread(this);
		t.start();
	}

	public void cancel()
	{
		t = null;
	}

	/**
	 * Downloads again while the trimmed body is exactly FAIL, at most four more times, so five
	 * requests in all; a null response ends the loop at once.
	 */
	public String fetchWithRetry()
	{
		String response = download(url);
		int retries = 0;
		while (response != null && response.trim().equals("FAIL") && retries <= 3)
		{
			response = download(url); 
			++retries;
		}
		finished = true;
		return response;
	}

	public void run()
	{
		int interval = 30;
		try
		{
			String response = fetchWithRetry();
			while (!finished) synchronized(this) {wait(interval);}
			// An unknown mode calls nothing, and the response, possibly null, is passed on as is.
			if (mode == MODE_RACE_LIST) main.showRaceList(response);
			else if (mode == MODE_RACE) main.startOnlineRace(response);
			else if (mode == MODE_SCORE) main.showMessage(response);
			else if (mode == MODE_TIME_LIST) main.showTimeList(response);
            else if (mode == MODE_FASTEST_TIME) main.showFastestTimes(response);
			this.cancel();
			return;
		}
		catch (InterruptedException ie)
		{
		}
	}
}
