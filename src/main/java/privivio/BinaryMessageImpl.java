/*
 * Binary message value object that keeps the given address and payload array and stamps its
 * creation time in milliseconds.
 */
package privivio;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

final class BinaryMessageImpl
implements BinaryMessage
{
    protected byte[] payloadData;
    protected String address;
    protected long timestamp;
 
    protected BinaryMessageImpl(String address, byte[] payloadData)
    {
        // The array is stored as passed, so later changes made by the caller show through
        // getPayloadData.
        this.payloadData = payloadData;
        this.address = address;
        timestamp = System.currentTimeMillis();
    }

    public final byte[] getPayloadData()
    {
        return payloadData;
    }

    public final void setPayloadData(byte payload[])
    {
        payloadData = payload;
    }

    public final String getAddress()
    {
        return address;
    }

    public final void setAddress(String addr)
    {
        address = addr;
    }

    public final Date getTimestamp()
    {
        // Each call returns a new Date built from the stored creation time.
        return new Date(timestamp);
    }

}
