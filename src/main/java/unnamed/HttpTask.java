/*
 * Runs one HTTP request on its own thread as soon as it is constructed, and passes the response
 * bytes to the listener's onResponse, or null if any exception occurs. The body field holds the
 * POST payload, which is sent only when it is non-null, and fetch then overwrites it with the
 * response. As a result, after the request the field holds the reply rather than what was sent.
 * Calling clearListener before the request ends stops the reply from being delivered.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {
    public mid1 listener;
    public Thread worker;
    public String url;
    public byte[] body;

    public static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	public int kind;

    public HttpTask(String url, mid1 listener, int kind, String useragent, byte[] body) {
        this.listener = listener;
        this.url = url;
        this.kind=kind;
        this.body = body;
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        byte[] data = null;
        try {
            data = fetch();
        } catch (Exception e) {
        	// Connection, read and close failures from fetch's finally block all arrive here and
        	// are reported as a null response.
        	if (listener != null)
                listener.onResponse(null);
            return;
        }
        if (listener != null)
            listener.onResponse(data);
    }

    /**
     * Run checks the field before each delivery, so a cleared task finishes silently.
     */
    public final void clearListener() {
        listener = null;
    }

    /**
     * Null gives an empty string, and spaces become underscores. Chars above 0x80 become a percent
     * sign plus two hex digits from the char's low byte, and everything else is copied. For
     * example "a b" gives "a_b", and the char 0xE9 gives "%E9".
     */
    public static String encode(String url) {
    	if (url==null) return "";
        StringBuffer out = new StringBuffer();
        try {
        	for(int i=0;i<url.length();i++) {
        		char c = url.charAt(i);
        			if (c==' ') {
        				out.append("_");
        			} else if (c=='@') {
        				out.append("@");
        			} else if (c>0X80) {
        				out.append("%" + HEX_DIGITS[((byte) c >> 4) & 0xF] + HEX_DIGITS[(byte) c & 0xF]);
        			} else {
        				out.append(c);
        			}
        	}
        } catch (Exception unsupported) {
        }
        return out.toString();
    }

    private byte[] fetch() throws Exception {
        HttpConnection hc = null;
        InputStream in = null;
        try {
        	hc = (HttpConnection) Connector.open(url);
            hc.setRequestProperty("Content-Type","application/octet-stream");
            hc.setRequestProperty("Cache-Control","no-cache");
            hc.setRequestProperty("ref-id", "REF_ID");
            if (body != null) {
                hc.setRequestMethod(HttpConnection.POST);
                hc.openOutputStream().write(body);
            }
            in = hc.openInputStream();
            // Per the HttpConnection contract, getLength is -1 when the server sends no length,
            // which selects the byte-by-byte branch below.
            int len = (int) hc.getLength();
            if (len > 0) {
            	body = new byte[len];
            	// a single read may return fewer bytes than announced
            	int off = 0;
            	int n;
            	// A read returning 0 or -1 ends the loop early, leaving the rest of the array as
            	// zeros.
            	while (off < len && (n = in.read(body, off, len - off)) > 0) {
            		off += n;
            	}
            } else {
                // Bytes are boxed into a Vector because the total size is unknown until the end of
                // the stream.
                Vector bytes = new Vector(); 
                int ch;
                while ((ch = in.read()) != -1) {
                    bytes.addElement(new Byte((byte) ch));
                }
                // an empty response gives an empty body, not the request's
                if(bytes.size()>0) {
	                body = new byte[bytes.size()];
	                int counter=0;
	                for (Enumeration e = bytes.elements(); e.hasMoreElements(); counter++) {
	                    Byte b = (Byte) e.nextElement();
	                    body[counter] = b.byteValue();
	                }
                } else {
                	body = new byte[0];
                }
            }
        } finally {
        	if (in != null) in.close();
            if (hc != null) hc.close();
        }       
        return body;
    }
}
