/*
 * Test stand-in: the TextMessage that the sms stub Connection's newMessage hands out (address
 * and payload text only; no timestamp, as for a message not yet received).
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage implements TextMessage {

    private String address;

    private String text;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
