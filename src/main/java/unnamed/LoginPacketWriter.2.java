package unnamed;
import java.io.IOException;
import java.util.Vector;

public final class LoginPacketWriter extends ServiceRequest {
   private static final byte[][] timeoutTags;
   private static final byte[][] loginTags;
   private static final byte[][] logoutTags;
   private static final byte[][] settingTags;
   private static final byte[][] messageTags;
   private static final byte[][] groupTags;
   private static final byte[][] requestTags;
   private static final byte[][] searchTags;
   private static final byte[][] resourceTags;
   private static final byte[][] inviteTags;
   private static final byte[][] targetTags;
   private static final byte[][] byeTags;
   private static final byte[][] presenceTags;
   private static final byte[][] blockTags;
   private static final byte[][] profileTags;
   private static final byte[][] statusTags;
   private static final byte[][] historyTags;
   private static final byte[][] clientInfoTags;
   private static final byte[][] ackTags;
   public ByteReader parser = null;

   public final void readMessage(Object data) {
      this.parser = (ByteReader)data;
      this.parser.readByte();
      if (this.parser == null) {
         this.decrementStep(false);
      } else if (super.kind == 1556 || super.kind == 1551 || this.accept(this.parser)) {
         if (super.kind == 1551 && super.step == 1) {
            this.decrementStep(true);
         } else {
            this.parser.mark();

            while(findTag(this.parser, 27, 2, false)) {
               this.subject = new String(this.parser.getData(), 0, this.parser.getLength());
            }

            if (findTagPair(this.parser, 44, 2, 58, 4, true)) {
               this.title = new String(this.parser.getData(), 0, this.parser.getLength());
            }

            if (findTag(this.parser, 53, 0, true) || findTag(this.parser, 53, 2, true)) {
               super.count = Math.min(this.parser.getLength(), super.payload.length);
               System.arraycopy(this.parser.getData(), 0, super.payload, 0, super.count);
            }

            if (findTag(this.parser, 14, 2, true)) {
               super.encoding = this.parser.getData()[0];
            }

            if (findTag(this.parser, 15, 2, true)) {
               super.checksum = this.parser.readByte();
            }

            if (findTag(this.parser, 16, 2, true)) {
               if (this.parser.getLength() > 1) {
                  super.mimeType = (new String(this.parser.getData(), 0, this.parser.getLength())).toLowerCase();
               } else if (this.parser.getLength() == 1) {
                  super.mimeType = ByteReader.mimeTypeFor(this.parser.getData()[0]);
                  if (this.expectTag(this.parser, 16, 2)) {
                     super.mimeType = super.mimeType.concat((new String(this.parser.getData(), 0, this.parser.getLength())).toLowerCase());
                  }
               }
            }

            // Split a charset parameter off the content type
            int separator = super.mimeType.indexOf(59);
            if (separator >= 0) {
               int charsetStart = super.mimeType.indexOf("charset", separator);
               if (charsetStart >= 0) {
                  int equalsSign = super.mimeType.indexOf(61, charsetStart);
                  if (equalsSign >= 0 && super.mimeType.length() > equalsSign + 1) {
                     super.message = super.mimeType.substring(equalsSign + 1);
                     int end = super.message.indexOf(59);
                     if (end >= 0) {
                        super.message = super.message.substring(0, end);
                     }

                     super.message = super.message.trim();
                  }
               }

               super.mimeType = super.mimeType.substring(0, separator);
            }

            this.uri = "";
            boolean first = true;

            while(findTag(this.parser, 13, 1, first)) {
               first = false;
               if (super.message.length() > 0 && !StringUtil.equalsText(super.message, "utf-8") && !StringUtil.equalsText(super.message, "us-ascii")) {
                  super.status = 415;
                  super.resultCode = super.status;
               } else {
                  byte[] body = this.parser.getData();
                  int length = this.parser.getLength();
                  if (body.length == 1 && this.account != null && (this.account.isProtocol("icq") || this.account.isProtocol("myspace"))) {
                     byte[] text = new byte[10];
                     int code = 0;

                     while(code < Constants.shortCodes.length) {
                        if (Constants.shortCodes[code] == body[0]) {
                           int k;
                           for(k = 0; k < Constants.shortCodeTexts[code].length(); ++k) {
                              text[k] = (byte)Constants.shortCodeTexts[code].charAt(k);
                           }

                           this.uri = this.uri + readPrefixedUtf(text, k);
                           break;
                        }

                        ++code;
                     }

                     if (StringUtil.isEmptyString(this.uri)) {
                        this.uri = this.uri + readPrefixedUtf(body, 1);
                     }
                  } else {
                     this.uri = this.uri + readPrefixedUtf(body, length);
                  }

                  this.bodyBytes = writeUtf(this.uri);
                  if (this.title == null) {
                     super.status = 410;
                     super.resultCode = super.status;
                  }
               }
            }

            this.decrementStep(super.kind == 1551);
         }
      }
   }

   public final void readSendResult(Object data) {
      this.parser = (ByteReader)data;
      boolean found = false;
      if (this.parser != null && this.accept(this.parser)) {
         if (findTag(this.parser, 53, 0, true) || findTag(this.parser, 53, 2, true)) {
            super.count = Math.min(this.parser.getLength(), super.payload.length);
            System.arraycopy(this.parser.getData(), 0, super.payload, 0, super.count);
            found = true;
         }

         if (found) {
            int depth = 1;
            if (this.account.accountType == 13) {
               depth = 2;
            }

            if (findTag(this.parser, 58, depth, true)) {
               this.title = new String(this.parser.getData(), 0, this.parser.getLength());
            }
         }
      }

      this.decrementStep(super.count > 0);
   }

   public final void readAliasList(Object data) {
      this.parser = (ByteReader)data;
      if (this.accept(this.parser)) {
         this.parser.mark();
         int d = 1;
         if (this.account.accountType == 13) {
            d = 2;
         }

         while(findTag(this.parser, 12, d, false)) {
            if (this.parser.getLength() > 0) {
               String string = decodeString(this.parser.getData(), 0, this.parser.getLength());
               this.items.addElement(string);
            }
         }

         if (findTag(this.parser, 1034, 1, true)) {
            int k = 0;
            String n = decodeString(this.parser.getData(), 0, this.parser.getLength());

            while(k < this.items.size() && !StringUtil.equalsText(n, (String)this.items.elementAt(k))) {
               ++k;
            }

            if (k == this.items.size()) {
               this.items.addElement(n);
            }

            if (!StringUtil.isEmptyString(n)) {
               String alias = stripWvPrefix(n);
               int slash = alias.indexOf('/');
               if (slash > 0) {
                  alias = alias.substring(slash + 1);
               }

               int at = alias.indexOf('@');
               if (at > 0) {
                  alias = alias.substring(0, at);
               }

               this.account.setAlias(alias);
            }
         }

         this.decrementStep(false);
      }
   }

   private void readContacts(final Object batchData) {
      this.parser = (ByteReader)batchData;
      String contactUri = null;
      this.parser.mark();
      while (findTag(this.parser, 58, 2, false)) {
         byte sendFlag = 99;
         contactUri = stripWvPrefix(new String(this.parser.getData(), 0, this.parser.getLength()));
         this.lastOp = -1;
         if (this.address != null && this.address.length() > 0 && !StringUtil.equalsText(contactUri, this.address)) {
            super.footer = contactUri;
         }
         if (this.expectTag(this.parser, 1313, 3)) {
            this.sendFlag = this.parser.isPresent();
            if (this.sendFlag && this.findTagPair(this.parser, 1313, 3, 36, 4, false)) {
               this.lastOp = this.parser.getData()[0];
            }
         }
         this.scope = -1;
         for (int n = 0; n < 3; ++n) {
            if (this.expectTag(this.parser, 1326, 3)) {
               this.dirty = this.parser.isPresent();
               if (this.dirty && this.findTagPair(this.parser, 1326, 3, 36, 4, false)) {
                  this.scope = this.parser.getData()[0];
               }
            }
            else if (this.expectTag(this.parser, 1293, 3)) {
               if (this.parser.isPresent() && this.expectTag(this.parser, 1295, 4)) {
                  sendFlag = this.parser.getData()[0];
               }
            }
            else if (this.expectTag(this.parser, 1298, 3)) {
               this.parser.isPresent();
               this.expectTag(this.parser, 1297, 4);
               this.expectTag(this.parser, 49, 5);
            }
         }
         int n2;
         if (this.lastOp == 44 && this.scope == 95) {
            n2 = 1;
         }
         else if (this.lastOp == 44 && this.scope == 100) {
            if (this.account.protocol.equals("aim") || this.account.protocol.equals("icq") || this.account.protocol.equals("myspace")) {
               n2 = 2;
            }
            else {
               n2 = 9;
            }
         }
         else if (this.lastOp == 44 && this.scope == 112) {
            n2 = 6;
         }
         else if (this.scope == -1) {
            n2 = -1;
         }
         else {
            n2 = 0;
         }
         String description = null;
         String displayName = null;
         String info = null;
         if (this.expectTag(this.parser, 1323, 3) && this.expectTag(this.parser, 36, 4)) {
            info = decodeString(this.parser.getData(), 0, this.parser.getLength());
         }
         if (this.expectTag(this.parser, 1288, 3)) {
            this.parser.isPresent();
            if (this.expectTag(this.parser, 36, 4)) {
               displayName = decodeString(this.parser.getData(), 0, this.parser.getLength());
            }
         }
         if (this.expectTag(this.parser, 1321, 3)) {
            if (this.expectTag(this.parser, 1305, 4)) {
               final byte[] encoded = this.parser.getData();
               super.cipher = MessengerClient.decodeBase64(encoded, encoded.length);
            }
            this.expectTag(this.parser, 16, 4);
         }
         String[] nicknames = null;
         // Pull the formatted and structured names out of the vCard
         if (this.expectTag(this.parser, 1299, 3) && this.expectTag(this.parser, 1300, 4)) {
            final byte[] encoded2 = this.parser.getData();
            String vcard = new String(encoded2).trim();
            int n3 = vcard.indexOf("fn:");
            if (n3 == -1) {
               n3 = vcard.indexOf("FN:");
            }
            if (n3 != -1) {
               vcard = vcard.substring(n3 + 3);
               nicknames = new String[2];
               int n4 = vcard.indexOf("n:");
               if (n4 == -1) {
                  n4 = vcard.indexOf("N:");
               }
               if (n4 != -1) {
                  String substring = vcard.substring(0, n4);
                  final String s = (vcard.indexOf("END:") != -1) ? "END:" : "end:";
                  n3 = vcard.indexOf(s);
                  int n5;
                  if (n3 != -1) {
                    n5 = (char)';';
                    substring = vcard.substring(n4 + 2, n3);
                    n3 = substring.indexOf(';');
                    nicknames[0] = substring.substring(0, n3).trim();
                    vcard = substring;
                  }
                  else {
                    n5 = (char)' ';
                    n3 = vcard.indexOf(' ');
                    nicknames[0] = substring.substring(0, n3).trim();
                  }
                  n3 = vcard.indexOf(n5);
                  nicknames[1] = substring.substring(n3 + 1).trim();
               }
            }
         }
         if (this.account.protocol.equals("msn")) {
            final ByteReader reader = this.parser;
            final int indexOfTag = reader.indexOfTag("PersonalStatus");
            boolean hasStatus = false;
            if (indexOfTag != -1) {
               hasStatus = reader.hasIndexes();
               if (hasStatus) {
                  final int[] indexes = reader.getIndexes();
                  final int depth = 3 + 1;
                  if (depth >= indexes.length || indexes[depth] != indexOfTag) {
                    hasStatus = false;
                    reader.skipToken();
                  }
               }
               else {
                  hasStatus = false;
                  reader.skipToken();
               }
            }
            if (hasStatus && this.parser.isPresent()) {
               if (this.expectTag(this.parser, 36, 4)) {
                  description = decodeString(this.parser.getData(), 0, this.parser.getLength());
               }
               else {
                  description = "";
               }
               if (this.account.userName.equals(contactUri)) {
                  this.account.mood = description;
               }
            }
         }
         final MenuEntry entry = new MenuEntry(null, contactUri, displayName, n2);
         if (nicknames != null) {
            entry.setTags(nicknames);
         }
         if (info == null) {
            info = "";
         }
         entry.info = info;
         if (description != null) {
            entry.summary = description;
         }
         if (sendFlag != 'c') {
            n2 = 7;
            if (sendFlag == 'o') {
               n2 = 4;
            }
            entry.state = n2;
         }
         this.contacts.addElement(entry);
      }
      if (this.account.presenceEnabled && this.findTag(this.parser, 2311, -1, true) && this.findTag(this.parser, this.parser.indexOfTag("PresenceVersion"), 0, true) && this.parser.getLength() > 0) {
         this.account.customText = new String(this.parser.getData(), 0, this.parser.getLength());
      }
   }

   private void sendClientInfo() throws IOException {
      if (this.account.accountType == 11) {
         this.writeBytes(clientInfoTags[7]);
         this.writeLength(template);
         this.writeBytes(clientInfoTags[8]);
      }
      this.writeBytes(clientInfoTags[1]);
      if (this.account.accountType == 13) {
         this.writeByte((byte)76);
         this.writeLength(10);
         this.writeBytes(clientInfoTags[14]);
         this.writeLength(5);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(4);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(62);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(106);
         this.endField();
      }
      this.writeBytes(clientInfoTags[2]);
      this.writeUtf8String("text/plain");
      this.endField();
      this.writeBytes(clientInfoTags[2]);
      this.writeUtf8String("text/x-vCard");
      this.endField();
      if (this.account.accountType == 13) {
         this.writeByte((byte)86);
         this.writeLength(Constants.flagMasks[4]);
         this.writeBytes(clientInfoTags[16]);
         this.writeLength(Constants.flagMasks[4]);
         this.writeBytes(clientInfoTags[17]);
         this.writeLength(Constants.flagMasks[4]);
         this.endField();
      }
      this.writeBytes(clientInfoTags[9]);
      this.writeLength(102400);
      this.endField();
      this.writeBytes(clientInfoTags[3]);
      this.writeBytes(clientInfoTags[4]);
      this.writeLength(10);
      this.endField();
      this.writeBytes(clientInfoTags[5]);
      this.writeLength(102400 + 500);
      this.endField();
      this.writeBytes(clientInfoTags[6]);
   }

   private void sendUpgradeNotice() throws IOException {
      this.writeNamedField("oz/Upgrade/V1.0");
      this.writeBytes(settingTags[1]);
      this.writeByte(this.indexOfItem("LastNotifiedVersion"));
      this.writeLength(ChatController.getInstance().activeClientId);
      this.endField();
   }

   private void sendContactListLimit() throws IOException {
      this.writeBytes(settingTags[1]);
      this.writeByte(this.indexOfItem("ContactListMaxSize"));
      this.writeLength(this.account.getHistory());
      this.endField();
   }

   public final void onSessionStart() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(clientInfoTags[0]);
      this.sendClientInfo();
      this.writePadding(2);
      this.account.isProtocol("aim");
      this.endField();
   }

   public final void readHeader() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[1]);
      this.writeByte((byte)31);
      this.writePadding(2);
   }

   public final void sendStatus() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[4]);
      this.writeByte((byte)16);
      this.writePadding(2);
   }

   public final void onUpdate() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[6]);
      this.writeByte((byte)11);
      this.writePadding(2);
   }

   public final void onSendTimeout() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(timeoutTags[0]);
      if (this.account.accountType == 11) {
         this.writeBytes(timeoutTags[1]);
         this.writeLength(template);
         this.writeBytes(timeoutTags[3]);
      }
      this.writeBytes(timeoutTags[4]);
      this.writeBytes(timeoutTags[8]);
      this.writePadding(2);
   }

   public final void readAck() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(ackTags[0]);
      int count = Constants.separatorBytes.length;

      for(int i = 0; i < count; ++i) {
         this.writeByte((byte)86);
         this.writeByte((byte)-128);
         this.writeBytes(Constants.separatorBytes[i]);
         this.endField();
      }

      this.writePadding(2);
      this.writePadding(2);
   }

   public final void onIdle() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      this.writeBytes(resourceTags[0]);
      this.writeUtf8String(super.resource);
      this.endField();
      this.writeByte((byte)122);
      this.writeUtf8String(this.address);
      this.writePadding(3);
      if (this.account.accountType != 11) {
         this.writeBytes(targetTags[1]);
      } else {
         this.endField();
      }

      this.endField();
      this.writePadding(2);
   }

   public final void sendHello() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      if (this.account.accountType != 11) {
         this.writeBytes(targetTags[2]);
      } else {
         this.endField();
      }

      this.endField();
      this.writePadding(2);
   }

   public final void sendBye() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      this.writeBytes(byeTags[0]);
      if (super.resource != null) {
         this.writeBytes(byeTags[1]);
         this.writeStringField(super.encodedUri);
         this.writeBytes(byeTags[2]);
         this.writeUtf8String(toWvUri(this.address));
         this.writePadding(2);
      } else {
         this.writeByte((byte)122);
         this.writeUtf8String(toWvUri(this.address));
         this.endField();
      }

      this.endField();
      int index;
      byte[][] tags;
      if (this.account.accountType == 11) {
         index = 3;
         tags = targetTags;
      } else {
         tags = targetTags;
         index = 1;
      }

      this.writeBytes(tags[index]);
      this.endField();
      this.writePadding(2);
   }

   public final void sendPresence() throws IOException {
      if (this.knownNames == null) {
         this.knownNames = new Vector<>();
      }

      this.knownNames.removeAllElements();

      for(int i = 0; i < this.entries.size(); ++i) {
         if (i != 0) {
            this.advanceId();
         }

         this.knownNames.addElement(new String(super.idBytes, 0, ServiceRequest.idLength));
         this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
         this.writeBytes(targetTags[0]);
         this.writeUtf8String(buildUri((String)this.entries.elementAt(i)));
         this.endField();
         this.writeBytes(presenceTags[0]);
         if (this.address != null && this.address.length() > 0) {
            this.writeByte((byte)122);
            this.writeUtf8String(toWvUri(this.address));
            this.endField();
         }

         if (super.groups != null) {
            for(int j = 0; j < super.groups.size(); ++j) {
               this.writeByte((byte)122);
               this.writeUtf8String((String)super.groups.elementAt(j));
               this.endField();
            }
         }

         this.endField();
         int index;
         byte[][] tags;
         if (this.account.accountType == 11) {
            tags = targetTags;
            index = 3;
         } else {
            index = 1;
            tags = targetTags;
         }

         this.writeBytes(tags[index]);
         this.endField();
         this.writePadding(2);
      }

   }
}
