package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class LoginPacketWriter
        extends ServiceRequest {
    private static final byte[][] versionHeaders;
    private static final byte[][] optionTemplates;
    private static final byte[][] authTemplates;
    private static final byte[][] endSeqs;
    private static final byte[][] msnTemplates;
    private static final byte[][] groupSeqs;
    private static final byte[][] headerSeqs;
    private static final byte[][] errorSeqs;
    private static final byte[][] ackSeqs;
    private static final byte[][] mailSeqs;
    private static final byte[][] footerTemplates;
    private static final byte[][] flagSeqs;
    private static final byte[][] userInfoTemplates;
    private static final byte[][] attributeTemplates;
    private static final byte[][] listStartSeqs;
    private static final byte[][] addressTemplates;
    private static final byte[][] joinSeqs;
    private static final byte[][] contactTemplates;
    private static final byte[][] listTemplates;
    private static final byte[][] namespaceTemplates;
    private static final byte[][] handshakeSeqs;
    private static final byte[][] loginTemplates;
    private static final byte[][] spareTemplates;
    private static final byte[][] flagTemplates;
    private static final byte[][] extensionTemplates;
    private static final byte[][] resetSeqs;

    public final void readList()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] vb = account.clientType != 13 ? versionHeaders[0] : resetSeqs[0];
        writeBytes(vb);
        int flag = super.notifyFlag ? 'F' : 'h';
        writeByte((byte) flag);
        if (address != null && address.length() > 0) {
            writeByte((byte) 122);
            writeUtf8String(ServiceRequest.toWvUri(address));
            endField();
        }
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                writeByte((byte) 122);
                writeUtf8String((ServiceRequest.toWvUri(
                        (String) contacts.elementAt(i))));
                endField();
            }
        }
        if (account.clientType == 13) {
            writePadding(2);
            writeBytes(resetSeqs[1]);
            endField();
        } else {
            writePadding(3);
        }
        writePadding(2);
    }

    public final void sendList()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        boolean solo = false;
        if (super.members != null && super.members.size() > 0) {
            solo = true;
            writeBytes(listTemplates[3]);
            if (account.clientType == 13) {
                writeBytes(mailSeqs[11]);
                writeByte((byte) 'G');
            }
        /* members */
            for (Enumeration enumeration = super.members.elements();
                 enumeration.hasMoreElements(); ) {
                String member = (String) enumeration.nextElement();
                writeBytes(listTemplates[4]);
                writeUtf8String(buildUri(member));
                endField();
            }

        /* end */
            if (account.clientType == 13) {
                endField();
            }
            if (account.clientType != 11) {
                if (account.clientType != 12) {
                    if (account.clientType == 13) {
                        writeBytes(listTemplates[6]);
                    }
                } else {
                    writeBytes(listTemplates[5]);
                }
                endField();
            } else {
                writeBytes(listTemplates[2]);
            }
        } else if ((address != null && address.length() > 0) || (
                extras != null && extras.size() > 0)) {
            if (extras == null) {
                extras = new Vector<String>(1);
                extras.addElement(address);
            }
            writeBytes(listTemplates[0]);
            for (int i = 0; i < extras.size(); i++) {
                writeBytes(
                        account.clientType != 13 ? listTemplates[1] :
                                listTemplates[7]);
                writeUtf8String(
                        ServiceRequest.toWvUri((String) extras.elementAt(i)));
                writePadding(2);
            }
            if (account.clientType != 11) {
                if (account.clientType != 12) {
                    if (account.clientType == 13) {
                        writeBytes(listTemplates[6]);
                    }
                } else {
                    writeBytes(listTemplates[5]);
                }
                if (closed) {
                    writeByte((byte) 19);
                    writeByte((byte) 41);
                }
                endField();
            } else {
                writeBytes(listTemplates[2]);
            }
        }

        if (account.protocol.equals("msn")) {
            writeBytes(namespaceTemplates[0]);
            writeByte(indexOfItem("xmlns"));
            writeBytes(headerSeqs[2]);
            writeByte(indexOfItem("http://www.oz.com/PAExt1.0"));
            endField();
            writeBytes(headerSeqs[0]);
            writeByte(indexOfItem("PersonalStatus"));
            endField();
        }
        writePadding(2);
        if (solo && account.supportsPresence) {
            String s = !account.isProtocol("myspace") ? "oz/PresenceVersion/V1.0" :
                    "myspace/V1.0";
            writeNamedField(s);
            if (account.customText.length() > 0) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("PresenceVersion"));
                writeUtf8String(account.customText);
                endField();
            } else {
                writeBytes(headerSeqs[0]);
                writeByte(indexOfItem("PresenceVersion"));
            }
            endField();
        }
        endField();
    }

    public final void sendStart()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        if (account.clientType != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[2]);
        writeBytes(loginTemplates[3]);
        if (StringUtil.isEmpty(account.sessionKey)) {
            writeUtf8String(new String(super.nameBytes));
        }
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        endField();
        if (account.clientType == 13) {
            writeBytes(optionTemplates[5]);
            writePadding(2);
            sendClientInfo();
        }
        writePadding(2);
        if (account.isProtocol("msn") && !super.ended) {
            writeNamedField("oz/LoginPresence/V1.0");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Login-Presence"));
            writeUtf8String(account.statusText.equals(super.extra) ? "Offline" :
                    super.tag);
            writePadding(2);
        }
        boolean vv = false;
        if (!account.protocol.equals("aim")) {
            if (account.protocol.equals("yhoo")) {
                if (account.invisible) {
                    writeNamedField("yahoo/V1.0");
                    writeBytes(headerSeqs[1]);
                    writeByte(indexOfItem("Invisible-Login"));
                    writeTerminator(true);
                    vv = true;
                    endField();
                }
                if (!vv) {
                    writeNamedField("yahoo/V1.0");
                }
                writeBytes(headerSeqs[1]);
                if (!StringUtil.isEmpty(account.sessionKey)) {
                    writeByte(indexOfItem("Login-Token"));
                    writeUtf8String(account.sessionKey);
                } else {
                    writeByte(indexOfItem("Auto-Login"));
                    boolean bb = false;
                    if (account.autoLogin) {
                        bb = true;
                    } else if (account.useSsl) {
                        bb = true;
                    }
                    writeTerminator(bb);
                }
                writePadding(2);
            }
        } else if (account.invisible) {
            writeNamedField("aol.com/V1.2");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Invisible"));
            vv = true;
            writeTerminator(vv);
            writePadding(2);
        }

        sendAimHandshake(account);
        if (!account.isProtocol("gtlk")) {
            sendUpgradeNotice();
            endField();
        }
        endField();
    }

    public final void onConnected()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        if (account.clientType != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[8]);
        writeSizedField(hashBytes, hashBytes.length);
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        writePadding(3);
        if (account.isProtocol("msn") && !super.ended) {
            writeNamedField("oz/LoginPresence/V1.0");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Login-Presence"));
            writeUtf8String(!account.statusText.equals(super.extra) ? super.tag :
                    "Offline");
            writePadding(2);
        }
        boolean flag = true;
        String item = null;

        if (account.invisible) {
            if (!account.protocol.equals("aim")) {
                if (account.protocol.equals("yhoo")) {
                    writeNamedField("yahoo/V1.0");
                    item = "Invisible-Login";
                } else {
                    item = null;
                }
            } else {
                item = "Invisible";
                writeNamedField("aol.com/V1.2");
            }
            if (item != null) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem(item));
                writeTerminator(flag);
                writePadding(2);
            }
        }
        if (account.protocol.equals("myspace")) {
            writeNamedField("myspace/V1.0");
            if (account.invisible) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("Hidden"));
                writeTerminator(true);
                endField();
            }
            if (account.limitContacts) {
                sendContactListLimit();
            }
            if (account.isConnected()) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("SingleList"));
                writeTerminator(true);
                endField();
            }
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("AuthFlags"));
            writeUtf8String("3");
            writePadding(2);
        }
        sendAimHandshake(account);
        endField();
    }

    public final void onEnd()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        if (account.clientType != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[7]);
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        writePadding(3);
        boolean flag = true;
        if (account.invisible) {
            String item = null;
            if (!account.protocol.equals("aim")) {
                if (account.protocol.equals("yhoo")) {
                    writeNamedField("yahoo/V1.0");
                    item = "Invisible-Login";
                }
            } else {
                item = "Invisible";
                writeNamedField("aol.com/V1.2");
            }
            if (item != null) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem(item));
                writeTerminator(flag);
                writePadding(2);
            }
        }
        sendAimHandshake(account);
        if (!account.isProtocol("gtlk")) {
            sendUpgradeNotice();
            endField();
        }
        endField();
    }

    public final void readReply()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] ackHeader = ackSeqs[0];
        writeBytes(ackHeader);
        boolean flag = account.isProtocol("gtlk");
        writeTerminator(flag);
        byte[] typeSeq = ackSeqs[9];
        writeBytes(typeSeq);
        String ct = mimeType;
        if (StringUtil.matchesIgnoreCase(mimeType, "text/plain")) {
            writeByte((byte) 128);
            ct = "; charset=utf-8";
            writeByte((byte) 40);
        }
        writeUtf8String(ct);
        writeBytes(ackSeqs[1]);
        writeByte(encoding);
        writeBytes(ackSeqs[2]);
        writeUtf8String(checksum);
        if (account.clientType == 13) {
            if (!StringUtil.isEmpty(null)) {
                writeBytes(ackSeqs[8]);
                writeUtf8String(null);
                endField();
                writeBytes(mailSeqs[0]);
            } else {
                endField();
            }
        } else {
            endField();
        }
        writeByte((byte) 103);
        if (body != null && body.length() > 0) {
            writeBytes(footerTemplates[0]);
            writeUtf8String(ServiceRequest.toWvUri(body));
            endField();
            endField();
        }
        writeBytes(ackSeqs[6]);
        if (title != null && title.length() > 0) {
            writeBytes(footerTemplates[0]);
            writeUtf8String(ServiceRequest.toWvUri(title));
            writePadding(2);
        }
        endField();
        writeByte((byte) 124);
        writeUtf8String("600");
        byte[] array2 = ackSeqs[7];
        writeBytes(array2);
        if (encoding != 22) {
            array2 = bodyBytes;
            writeSizedField(array2, array2.length);
        } else {
            array2 = bodyBytes;
            writeStringField(array2);
        }
        writePadding(3);
        endField();
    }

    public final void sendQuery()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        switch (account.clientType) {
            case 11:
                writeBytes(endSeqs[3]);

                break;
            case 12:
                writeBytes(endSeqs[0]);
                break;
            case 13:
                writeBytes(endSeqs[7]);
                break;
        }
        writeBytes(endSeqs[4]);
        writeBytes(!secure ? endSeqs[5] : endSeqs[6]);
        if (serviceCode != 0) {
            writeBytes(mailSeqs[5]);
            writeByte((byte) 110);
            writeBytes(endSeqs[1]);
            writeByte((byte) 44);
            writeBytes(endSeqs[2]);
            writeByte((byte) 128);
            writeByte(serviceCode);
            writePadding(2);
        }
        if (busy && super.nick != null) {
            byte[] flag = errorSeqs[0];
            writeBytes(flag);
            writeUtf8String(super.nick);
            writePadding(2);
        }
        if (groupName != null && !StringUtil.isEmpty(groupName)) {
            writeBytes(groupSeqs[0]);
            writeUtf8String(groupName);
            writePadding(2);
        }
        if (requested && super.user != null) {
            if (account.protocol.equals("msn")) {
                writeBytes(msnTemplates[0]);
                writeByte(indexOfItem("xmlns"));
                writeBytes(headerSeqs[2]);
                writeByte(indexOfItem("http://www.oz.com/PAExt1.0"));
                endField();
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("PersonalStatus"));
                writeBytes(endSeqs[1]);
                writeByte((byte) (!enabled ? 44 : 11));
                if (super.user.length() <= 0) {
                    endField();
                    writeByte((byte) 36);
                    endField();
                } else {
                    writeBytes(endSeqs[2]);
                    writeUtf8String(super.user);
                    writePadding(2);
                }
            } else {
                writeBytes(mailSeqs[5]);
                writeByte((byte) 107);
                writeBytes(endSeqs[1]);
                writeByte((byte) (!enabled ? 44 : 11));
                writeBytes(endSeqs[2]);
                writeUtf8String(super.user);
                writePadding(2);
            }
        }
        writePadding(2);
        writePadding(2);
    }

    public final void sendEcho()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(flagTemplates[0]);
        if (super.notify) {
            writeBytes(flagTemplates[1]);
        }
        writeBytes(flagTemplates[2]);
        writeUtf8String(ServiceRequest.toWvUri(super.peer));
        writeBytes(flagTemplates[3]);
        writeTerminator(!super.notify ? false : true);
        writePadding(2);
        writePadding(2);
    }

    public final void sendSync()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = spareTemplates[0];
        writeBytes(array);
        writeUtf8String(ServiceRequest.toWvUri(super.peer));
        array = spareTemplates[1];
        writeBytes(array);
        boolean flag = super.notify;
        writeTerminator(flag);
        writePadding(2);
        writePadding(2);
    }

    public final void onFlush()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = listStartSeqs[0];
        writeBytes(array);
        String buddy = buildUri(target);
        writeUtf8String(buddy);
        endField();
        if (payload != null) {
            array = listStartSeqs[1];
            writeBytes(array);
            writeStringField(payload);
            writePadding(3);
        }
        endField();
        writePadding(2);
    }

    public final void onRead()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = addressTemplates[0];
        writeBytes(array);
        String buddy = buildUri(target);
        writeUtf8String(buddy);
        writePadding(2);
        writePadding(2);
    }

    public final void onCommit()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = joinSeqs[0];
        writeBytes(array);
        String buddy = buildUri(super.fromUser);
        writeUtf8String(buddy);
        endField();
        array = joinSeqs[1];
        writeBytes(array);
        endField();
        array = attributeTemplates[0];
        writeBytes(array);
        array = attributeTemplates[1];
        writeBytes(array);
        buddy = buildUri(super.fromUser);
        writeUtf8String(buddy);
        array = attributeTemplates[2];
        writeBytes(array);
        buddy = buildUri(super.toUser);
        writeUtf8String(buddy);
        writePadding(2);
        writePadding(2);
    }

}
