/*
 * Stand-in for the phone's SMS / WAP-push inbox (JSR-120, which no registry serves).
 * MicroEmulator's Connector opens "sms://..." through the class org.microemu.cldc.sms.Connection.
 * A server connection "sms://:<port>" listens for UDP datagrams on 127.0.0.1:<port>; each
 * datagram is one text message (UTF-8).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private DatagramSocket socket;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://:")) {
            throw new IOException("only server connections sms://:<port> are supported: " + name);
        }
        socket = new DatagramSocket(Integer.parseInt(name.substring(7)), InetAddress.getByName("127.0.0.1"));
        return this;
    }

    public Message receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        final String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        return new TextMessage() {
            public String getPayloadText() {
                return text;
            }
        };
    }

    public void close() throws IOException {
        socket.close();
    }
}
