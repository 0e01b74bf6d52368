/*
 * Stand-in for the phone's SMS service, the billing channel of the game's continue offer.
 * MicroEmulator's Connector looks up org.microemu.cldc.<scheme>.Connection, so this class answers
 * Connector.open("sms://number"). Like any billing stand-in it answers unpaid: the message is
 * built, but send always fails, so nothing is ever bought.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("SMS to " + address + " not sent: no operator here");
    }

    public void close() {
    }
}
