/*
 * Text message value object holding an address, payload text and creation time; the constructor
 * records the current time in milliseconds and getTimestamp wraps it in a new Date on each call.
 */
package privivio;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl  implements TextMessage
{
	protected String url;
	protected String data;
	protected long timeStamp;
	
	public TextMessageImpl(String url,String data){
		this.data=data;
		this.url=url;
		timeStamp=System.currentTimeMillis();
	}

	public String getPayloadText() {
		return data;
	}

	public void setPayloadText(String data) {
		this.data=data;
	}

	public String getAddress() {
		return url;
	}

	public void setAddress(String url) {
		this.url=url;
	}

	public Date getTimestamp() {
		return new Date(timeStamp);
	}
	

}
