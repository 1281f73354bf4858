/*
 * Message connection that builds text or binary messages for its address and imitates sending:
 * send only logs and waits, receive always throws, and the listener is stored without being
 * called. numberOfSegments estimates how many parts a message would need from its payload length.
 */
package privivio;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl implements MessageConnection
{
    private final String address;
    private MessageListener listener;
    private static final long TIMER_LENGTH = 500L;
    public MessageConnectionImpl(String address)
    {
        this.address = address;
        listener = null;
    }

    /**
     * Types other than "text" and "binary" give null; new messages start with a null payload.
     */
    public Message newMessage(String type) {
        if("text".equals(type)){
            return new TextMessageImpl(address,null);
        }
        else if("binary".equals(type)){
            return new BinaryMessageImpl(address,null);
        }
        else{
            return null;
        }
    }

    public Message newMessage(String type, String address) {
        Message msg = newMessage(type);
        if(msg != null){
            msg.setAddress(address);
        }
        return msg;
    }

    /**
     * The message content is not read; after the null check the call prints, sleeps 500 ms and
     * returns, ignoring an interrupt.
     */
    public void send(Message msg) throws IOException, InterruptedIOException {
        if(msg==null){
            throw new IllegalArgumentException("parameter can not be null");
        }
        System.out.println("开始发送短信,请等待500毫秒...");
        try{
            Thread.sleep(500);
        }catch(InterruptedException e){}
        System.out.println("发送完毕，请查看模拟器所显示的结果");
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("no message arrives on this connection");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        this.listener = listener;
    }

    // one message holds 70 UCS-2 characters or 140 bytes; a longer one is sent in parts of 67
    // characters or 134 bytes
    public int numberOfSegments(Message msg) {
        int size = 0, single = 140, part = 134;
        if(msg instanceof TextMessageImpl){
            String text = ((TextMessageImpl)msg).getPayloadText();
            size = text == null ? 0 : text.length();
            single = 70;
            part = 67;
        }
        else if(msg instanceof BinaryMessageImpl && ((BinaryMessageImpl)msg).getPayloadData() != null){
            size = ((BinaryMessageImpl)msg).getPayloadData().length;
        }
        // Ceiling division: 150 text characters exceed 70, so (150 + 66) / 67 gives 3 parts; 300
        // bytes give (300 + 133) / 134 = 3; a null payload or another Message type counts as 1.
        return size <= single ? 1 : (size + part - 1) / part;
    }

    public void close() throws IOException {}

}
