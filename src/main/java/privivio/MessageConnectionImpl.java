package privivio;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl implements MessageConnection
{
    private final String type;
    private MessageListener listener;
    private static final long TIMER_LENGTH = 500L;
    public MessageConnectionImpl(String type)
    {
        this.type = type;
        listener = null;
    }

    public Message newMessage(String type) {
        if(type=="text"){
            return new TextMessageImpl(type,null);
        }
        else if(type=="binary"){
            return new BinaryMessageImpl(type,null);
        }
        else{
            return null;
        }
    }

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

    public void close() throws IOException {}

}
