/*
 * Static helpers shared across the application, each keeping its state in static fields. Multi-tap
 * input keeps the last key time, the owning component and a repeat count; the canvas loop also
 * reads the last key time for its idle check. A phone-number tokenizer builds its current token in
 * public static fields that resetParser clears, and a URL filter splits text on spaces. Text
 * helpers wrap, truncate and middle-ellipsize strings by Font pixel widths, image helpers scale an
 * image, draw one frame of a strip or make a translucent image, and a reversible byte cipher
 * stores a password as hex inside a String array.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StringUtil {

    /**
     * Set by markKeyTime. nextMultiTapChar uses it for its 1600 ms repeat window, and
     * AppController uses it for idle detection.
     */
    private static long lastKeyTime;

    /**
     * The component whose presses form the current multi-tap sequence. A press from another
     * component restarts the count.
     */
    private static Component multiTapOwner;

    /**
     * repeatCount indexes into the letters of lastKey and grows while the same key is pressed
     * again quickly.
     */
    private static int repeatCount = 0, lastKey;

    /** Parser util */
    public static StringBuffer currentToken = new StringBuffer();

    /**
     * resetParser sets this back to true.
     */
    public static boolean parseOk = true;

    public static int parenDigits = 0,  // number of digits in parentheses
            digitCount = 0;  // total number of digits in number 
    /**
     * Set by '(' and cleared only by resetParser. closeParenSeen marks an accepted ')', and
     * hasMinus marks the single dash a token may hold.
     */
    public static boolean inParens = false;

    public static boolean closeParenSeen = false;

    public static boolean hasMinus = false;

    /** String encoding */
    private static String encoding;

    /**
     * The vals parameter should be non-null
     */
    public static Vector extractPhoneNumbers(String input, Vector vals){
        // A candidate ends at a comma, an unknown character, a '+' after index 1, a space in the
        // cases below, or the end of input. It is added to vals, skipping duplicates, only if it
        // holds 7 to 15 digits. For example, "555-1234,x" adds "555-1234" at the comma. Trimming
        // also means the last character is never a space, so the look-ahead at i+1 in the space
        // case stays within the array.
        char[] chars = input.trim().toCharArray();

        for ( int i=0; i != chars.length && parseOk; i++){
	    // Handle digits.
            switch(chars[i]){
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                            // Digits inside an open parenthesis also count towards parenDigits,
                            // which a ')' checks.
                            if (inParens)
                                    parenDigits++;
                            digitCount++;
                            currentToken.append(chars[i]);
                            break;
                    // A token may hold only one dash. A dash after '(' but before ')' discards the
                    // token.
                    case '-':
                            if (!hasMinus) {
                                    // Deal with case of '(123-45'
                                    if (inParens && !closeParenSeen) {
                                            parseOk = false;
                                            resetParser();
                                    } else {
                                            hasMinus = true;
                                            currentToken.append(chars[i]);
                                    }
                            } else {
                                    parseOk = false;
                                    resetParser();
                            }
                            break;
                    // When a digit follows, the space usually joins the token, so "555 1234" stays
                    // one 7-digit token. The token is emitted and restarted only if it already
                    // holds 7 to 15 digits and, together with the digit run that follows, reaches
                    // 13. For example, "1234567 890123" gives 7 + 6 = 13 and emits "1234567". More
                    // than 15 digits discards the token.
                    case ' ':
                            if (Character.isDigit(chars[i+1])) {
                                    if (digitCount >= 7 && digitCount <= 15) {
                                            int digitCount2 = 0;
                                            // Counts only the contiguous digits right after the
                                            // space.
                                            for (int k = i+1; k < chars.length &&
                                                    Character.isDigit(chars[k]); k++) {
                                                    digitCount2++;
                                            }
                                            if (digitCount + digitCount2 >= 13) {
                                                    if (!vals.contains(currentToken.toString())) { vals.addElement(currentToken.toString()); }
                                                    resetParser();
                                            }
                                    } else if (digitCount > 15) {
                                            parseOk = false;
                                            resetParser();
                                    }
                            } else {
                                    if (digitCount >= 7 && digitCount <= 15) {
                                            // end of valid number
                                            if (!vals.contains(currentToken.toString())) { vals.addElement(currentToken.toString()); }
                                    }
                                    resetParser();
                            }
                            // After a reset, the new token therefore starts with this space.
                            currentToken.append(chars[i]);
                            break;
                    case '+':
                            // At index 0 or 1 a '+' simply starts the token. Later, it first emits
                            // any valid pending token and then starts a new one with '+'.
                            if (i > 1) {
                                    if (digitCount >= 7 && digitCount <= 15) {
                                            if (!vals.contains(currentToken.toString())) { vals.addElement(currentToken.toString()); }
                                    }
                                    resetParser();
                            }
                            currentToken.append(chars[i]);
                            break;
                    // A second '(' in the same token discards it.
                    case '(':
                            if (inParens) {
                                    parseOk = false;
                                    resetParser();
                            } else {
                                    currentToken.append(chars[i]);
                                    inParens = true;
                            }
                            break;
                    case ')':
                            // A ')' is kept only once, after a '(' that enclosed exactly 3 digits.
                            // So "(555)" continues the token and "(55)" discards it.
                            if (!closeParenSeen && inParens) {
                                    closeParenSeen = true;
                                    if (parenDigits == 3) {
                                            currentToken.append(chars[i]);
                                    } else {
                                            parseOk = false;
                                            resetParser();
                                    }
                            } else {
                                    parseOk = false;
                                    resetParser();
                            }
                            break;
                    case ',':
                            if (digitCount >= 7 && digitCount <= 15) {
                                    if (!vals.contains(currentToken.toString())) { vals.addElement(currentToken.toString()); }
                            }
                            resetParser();
                            break;
                    default:
                            if (digitCount >= 7 && digitCount <= 15) {
                                    // end of valid number
                                    if (!vals.contains(currentToken.toString())) { vals.addElement(currentToken.toString()); }

                            }
                            resetParser();
            }
        }
        //str. ends with valid number
        if (digitCount >= 7 && digitCount <= 15 && !vals.contains(currentToken.toString())) {
            vals.addElement(currentToken.toString());
        }
        // Clears the static state so that the next call starts from an empty token.
        resetParser();
        return vals;
    }

    public static Vector extractUrls(String s,  Vector vals) {

        // CR, LF and double quotes become spaces before the text is split on single spaces. Empty
        // tokens from repeated spaces then fail the 5-character minimum. A token is kept if it has
        // a dot, does not start or end with a dot, has no "..", and has no '@'. vals is filled in
        // place and returned, without duplicates.
        s = s.trim();
        s = s.replace('\r',' ');
        s = s.replace('\n',' ');
        s = s.replace('"',' ');
        Vector tvals = splitString(s,' ');
        for (int i=0; i<tvals.size(); i++) {
                boolean canBeUrl = true;
                String currentToken = (String)tvals.elementAt(i);
                String ct  = currentToken;
                int cTlength = ct.length();
                if (cTlength < 5) {
                        continue;
                }
                int firstDot = ct.indexOf(".");
                // This is -1 when the token has only one dot.
                int secondDot = ct.indexOf(".", firstDot + 1);
                if (ct.startsWith(".") || ct.endsWith(".")) {
                        continue;
                }

                boolean hasDoubleDot = false;

                for (int k = 0; k < ct.length() - 1; k++) {
                        // 0x2e is '.', so this finds two dots in a row.
                        if (ct.charAt(k) == 0x2e && ct.charAt(k + 1) == 0x2e) {
                                hasDoubleDot = true;
                        }
                }
                if (hasDoubleDot) { continue; }
                boolean hasOneDot;
                if(ct.indexOf('.') == -1)
                {
                    hasOneDot = false;
                }
                else{
                    hasOneDot = true;
                }
                if (!hasOneDot) { continue; }
                if (ct.startsWith("www.") && secondDot <= firstDot) {
                        canBeUrl = false;
                }
                if (!canBeUrl) { continue; }
                for (int j = 0; j < cTlength; j++) {
                        String current = ct.substring(j, j + 1);
                        if (current.equals("@")) { canBeUrl = false; }
                }
                if (canBeUrl) {
                        if(!vals.contains(ct))
                            vals.addElement(ct);
                }
        }

        return vals;
    }

    /**
     * Scales an image to the given size
     * @param source Image input
     * @param newWidth New image width
     * @param newHeight New image Height
     * @return Scaled Image output
     */
    public static final Image scaleImage(Image source, int newWidth, int newHeight){
        // Nearest-neighbour scaling: each target pixel copies the source pixel at
        // x*sourceWidth/newWidth, y*sourceHeight/newHeight, using integer division. For example,
        // halving a width of 100 to 50 maps target x 10 to source x 20. Alpha is kept because the
        // output is created with processAlpha true. Both pixel arrays are held in memory at once.
        int scanLength = source.getWidth();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] rawInputIn = new int[sourceWidth * sourceHeight];
        source.getRGB(rawInputIn, 0, scanLength, 0, 0, sourceWidth, sourceHeight);
        int[] rawInputOut = new int[newWidth * newHeight];
        for(int y = 0; y < newHeight; y++){
            int destinationOffset = y * newWidth;
            int sourceOffset = (y * sourceHeight / newHeight) * scanLength;
            for(int x = 0; x < newWidth; x++){
                rawInputOut[destinationOffset + x] = rawInputIn[sourceOffset + (x * sourceWidth / newWidth)];
            }
        }

        Image Out = Image.createRGBImage(rawInputOut, newWidth, newHeight, true);
        return Out; // Return the newly constructed image
    }

    /**
     * Wraps the strings of a vector to the given pixel width.
     */
    public static final Vector wrapVector(
            Vector str,  // Strings to wrap
            Font font,  // Font used to draw String
            int width,  // Desired pixel width
            int maxRows,  // Rows after which widthFist is used
            int widthFist ) {
        // Vector to hold lines of wrapped text
        Vector wrappedLines = new Vector();

        // Elements that are not Strings, and strings that already fit within width, are copied
        // unchanged. Longer strings are cut at the break indices returned by the Component built
        // for them, and a returned -1 ends that string.
        int strSize = str.size();

        String line;
        Object obj;

        for ( int i=0; i<strSize; i++ ) {
            obj = str.elementAt( i );

            if ( obj instanceof String ) {
                line = (String)obj;

                // Check for strings wider than width
                if ( font.stringWidth( line ) > width ) {

                    Component wrapper =
                            new Component( font, line, width );

                    int start = 0,  // Start index
                            end = 0,  // End index
                            next = 0;  // End index of the next line

                    // Once the output holds maxRows lines, breaks come from wrapText(widthFist)
                    // instead of nextLineBreak.
                    boolean wrapNext = wrappedLines.size() < maxRows;
                    if ( !wrapNext ) {
                        next = wrapper.wrapText( widthFist );
                    }
                    while ( true ) {
                        // Wrap with the wrapper's own width
                        if ( wrapNext ) {
                            wrapNext = false;
                            next = wrapper.nextLineBreak();
                            start = end;
                        }
                        end = next;

                        // Exit if there is no more wrapping to do
                        if ( end == -1 ) { break; }

                        // Add line of text to Vector
                        wrappedLines.addElement( line.substring( start, end ) );

                        // Past the row limit, start moves to the last break here, because the
                        // wrapNext branch that normally advances it is no longer taken.
                        if ( wrappedLines.size() >= maxRows ) {
                            start = end;
                            next = wrapper.wrapText( widthFist );
                        } else {
                            wrapNext = true;
                        }
                    }
                    continue;
                }
            }
            wrappedLines.addElement( obj );
        }
        // Drops the spare capacity of the result vector.
        wrappedLines.trimToSize();

        return wrappedLines;
    }

    public static final Vector wrapVectorDefault(Vector str, Font font, int width ){
        // With maxRows at Integer.MAX_VALUE the row limit is never reached, so only nextLineBreak
        // is used.
        return wrapVector(str,font,width,Integer.MAX_VALUE,width);
    }

    /**
     * Splits a string at "\\n" markers and wraps each part.
     */
    public static final Vector wrapString( String str, Font font, int width ) {
        // Splits on the two-character sequence of a backslash and n, not on a newline character.
        // For example, "a\\nb" gives "a" and "b". The remainder after the last marker is always
        // added, even when it is empty.
        int start = 0,  // Start index
                end;  // End index

        // Vector to hold lines of wrapped text
        Vector wrappedLines = new Vector( 2, 1 );

        // Search for line breaks
        while ((end = str.indexOf("\\n", start)) > -1) {
            // Add line of text to Vector
            wrappedLines.addElement( str.substring( start, end ) );

            // Add to start index
            start = end + "\\n".length();
        }

        if ( start > 0 ) {
            str = str.substring( start );
        }

        // Add remaining line of text to Vector
        wrappedLines.addElement( str );
        // Wrap all strings
        return wrapVector( wrappedLines, font, width, Integer.MAX_VALUE , width );
    }

    /** 
     * Truncates string with ellipsis
     */
    public static final String truncateWithEllipsis( String s, Font f, int len ){
        // i grows from 3 until the prefix width reaches len. Then i-3 characters are kept and
        // "..." is appended. For example, if the 10-character prefix is the first to reach len,
        // the result is 7 characters plus "...". Strings of up to 3 characters, and strings that
        // already fit, are returned unchanged.
        if ((s.length() > 3) && (f.stringWidth(s) > len)) { // don't truncate 3-char strings with ellipsis
            int i = 3;

            while ((i < s.length()) && (f.substringWidth(s, 0, i) < len)) {
                i++;
            }

            String substring = s.substring(0, i - 3);
            substring = new StringBuffer(substring).append("...").toString();
            return substring;
        } else {
            return s;
        }
    }

    public static final String truncateText(String s, Font f, int len, boolean showEllipsis){
        if(showEllipsis){
            return truncateWithEllipsis(s, f, len);
        }

        // Same search as the ellipsis version, except that a prefix wider than len is cut by one
        // character. A prefix exactly len wide is kept.
        if ((s.length() > 3) && (f.stringWidth(s) > len)) { // don't truncate 3-char strings with ellipsis
            int i = 3;

            while ((i < s.length()) && (f.substringWidth(s, 0, i) < len)) {
                i++;
            }

            if (f.substringWidth(s, 0, i) > len) {
                i--;
            }

            return s.substring(0, i);
        } else {
            return s;
        }
    }

    /**
     * Split string into tokens delimited by delimiter
     */
    public static Vector splitString(String str, char delimiter){
        // Every delimiter closes a token, so "a,,b" gives "a", "", "b" and a trailing delimiter
        // adds an empty last element. The result always has at least one element.
        char[] ch = str.toCharArray();
        int k = 0;
        Vector Res = new Vector();
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == delimiter) {
                Res.addElement( new String(ch, k, i-k));
                k = i + 1;
            }
        }
        Res.addElement(new String(ch, k, ch.length - k));
        return Res;
    }

    /**
     * Create blank image.
     */
    public static Image createBlankImage(int w, int h){
        // Returns null if building the image throws an Exception, for example a negative size in
        // the array allocation or a zero size in createRGBImage.
        Image blank = null;
        try{
            int[] fakeData = new int[w * h];
            for (int i = 0; i < fakeData.length; i++) {
                fakeData[i] = 0x9fffffff; // semi-transparent white
            }
            blank = Image.createRGBImage(fakeData, w, h, true);
        } catch(Exception exception){
            /*
             * Ignore
             */
        }
        return blank;
    }

    /**
     * Returns the current calendar date in the format dd_mm_yyyy as a string
     *
     */
    public static String currentDateString() {
        // Day and month are padded to two digits. For example, day 5 of month 3 starts the result
        // with "05_03_", followed by the four-digit year.
        Calendar current = Calendar.getInstance();
        String day = ""+current.get(Calendar.DAY_OF_MONTH);
        String month = ""+(current.get(Calendar.MONTH) + 1);
        String year = ""+current.get(Calendar.YEAR);
        String hour = ""+current.get(Calendar.HOUR_OF_DAY);
        String min = ""+current.get(Calendar.MINUTE);

        if (month.trim().length() == 1) { month = prependZero(month); }
        if (day.trim().length() == 1) { day = prependZero(day); }

        StringBuffer result = new StringBuffer();
        result.append(day);
        result.append("_");
        result.append(month);
        result.append("_");
        result.append(year);

        return result.toString();
    }

    /**
     * Adds the pending token if it holds a valid number
     */
    public static Vector addPendingToken(Vector vals) {
        // Applies the same 7-to-15-digit rule as the tokenizer to the pending token, but leaves
        // the parser state unreset.
        if (digitCount >= 7 && digitCount <= 15) {
            if(!vals.contains(currentToken.toString())){vals.addElement(currentToken.toString());}

        }

        return vals;
    }

    /**
     * Uses UTF-8 if encoding a string with it succeeds. Otherwise it falls back to the
     * microedition.encoding system property. toBytes and decryptCredentials call this lazily.
     */
    private static void initEncoding(){
        try {
            ("").getBytes("UTF-8");
            encoding = "UTF-8";
            return;
        }
        catch(UnsupportedEncodingException e)
        {
            encoding = System.getProperty("microedition.encoding");
        }
    }

    public static long getLastKeyTime() {
        return lastKeyTime;
    }

    /**
     * Returns a head, then sepChar, then a tail of originalString. The tail grows from the end
     * until it is at least a quarter of totalWidth wide, for example 25 px when totalWidth is 100.
     * The head then takes what width remains. Strings that already fit are returned unchanged.
     */
    public static String ellipsizeMiddle(Font f, String originalString, int totalWidth, String sepChar) {
        if (f.stringWidth(originalString) <= totalWidth) // already short enough to fit on the screen
        {
            return originalString;
        }

        if (originalString.length() == 0) { return ""; }
        // build sepChar + originalString.substring(idx), where the tail
        // takes up at least a quarter of the total width
        String partialStr = "";
        String totalStr = "";
        int widthAvailable = 0;
        int idx = originalString.length();
        int maxSeparatorLen = totalWidth / 4;
        do {
            idx--;
            partialStr = originalString.substring(idx);
        } while ((idx > 0) && (f.stringWidth(partialStr) < maxSeparatorLen));

        totalStr = sepChar + partialStr;
        widthAvailable = totalWidth - f.stringWidth(totalStr);

        boolean keepChecking = true;
        int endIndex = 1;
        while (keepChecking) {
            // The loop stops at the first prefix whose width reaches the available width. Dropping
            // its last character keeps the longest prefix that stays below it, which is empty if
            // even one character is too wide.
            if (f.stringWidth(originalString.substring(0, endIndex)) >= widthAvailable) {
                keepChecking = false;
                break;
            }
            endIndex++;
            if (endIndex > originalString.length()) {
                keepChecking = false;
                break;
            }
        }

        return originalString.substring(0, endIndex - 1) + totalStr;
    }

    /**
     * Truncates, or pads with zero bytes, to newLength.
     */
    private static byte[] resizeBytes(byte[] src, int newLength){
        byte[] result = new byte[newLength];
        System.arraycopy(src, 0, result, 0, Math.min(newLength, src.length));
        return result;
    }

    /**
     * data must hold at least 3 elements. data[2] receives a new random long in decimal, which
     * together with data[0] forms the key. data[1] receives the ciphered password as lowercase
     * hex, whose length is a multiple of 16 digits because the cipher pads to 8-byte blocks.
     */
    public static final synchronized void encryptCredentials(String[] data, String password){
        data[2] = Long.toString(new Random().nextLong());
        byte[] key = toBytes(data[2] + data[0]);
        byte[] enc = cipherBytes(toBytes(password), key, true);

        // hex-encode the encrypted bytes
        StringBuffer sbEnc = new StringBuffer();
        for(int i = 0; i < enc.length; i++){
            int thisByte = 0xff & enc[i];
            // Pads with a zero so each byte takes exactly two hex digits, for example 0x0a becomes
            // "0a".
            if(thisByte < 0x10){
                sbEnc.append('0');
            }
            sbEnc.append(Integer.toString(thisByte, 16));
        }
        data[1] = sbEnc.toString();
    }

    /**
     * Reverses encryptCredentials using the same data[2] + data[0] key. An empty or null data[1]
     * gives "". For an odd-length hex string the last digit is ignored. If the hex cannot be
     * parsed, the hex string itself is returned.
     */
    public static final synchronized String decryptCredentials(String[] data){
        // get the key (rand + data[0]) into a byte array
        String s = data[1];
        String rand = data[2];
        String sKey = rand + data[0];

        // get the encrypted data into a byte array
        byte[] enc;
        if(isEmpty(s)){
            return "";
        }
        try{
            enc = new byte[s.length() / 2];
            for(int i = 0; i < (s.length() / 2); i++){
                int i2 = i * 2;
                enc[i] = (byte)Integer.parseInt(s.substring(i2, i2 + 2), 16);
            }
            // now decipher the data
            byte[] decrypt = cipherBytes(enc, toBytes(sKey), false);
            // The encoding is decided lazily, so decoding uses the same charset that toBytes used
            // when encrypting.
            if(encoding == null){
                initEncoding();
            }
            try{
                // convert it to a string
                return new String(decrypt, encoding);
            } catch(Exception e){
                System.out.println("Utils.byte2string() with encoding : " + e.toString());
                try{
                    return new String(decrypt);
                } catch(Exception e2){
                    System.out.println("Utils.byte2string() without encoding : " + e2.toString());
                }
            }
        } catch(Exception e){
            System.out.println("Utils.getAccountPassword(): Couldn't decrypt password");
            return s;
        }
        return "";
    }

    /**
     * Common functionality for En/De-Encrypting
     * @param src data to process
     * @param key key bytes
     * @param encode true to encrypt, false to decrypt
     * @return the processed data
     */
    private static byte[] cipherBytes(byte[] src, byte[] key, boolean encode){
        // Get the algorithm(s) set up
        int len = (src.length + 7) / 8;
        // The length is rounded up to whole 8-byte blocks, and even empty input gets one block.
        // For example, 5 bytes become 8, with three zero bytes of padding.
        if(len == 0){
            len++;
        }
        byte[] result = resizeBytes(src, len * 8);
        // An empty key is replaced by a fixed one-byte key, so the modulo below never divides by
        // zero.
        if(key.length == 0){
            key = new byte[1];
            key[0] = (byte)'\u00A5';
        }
        // The key repeats over the data. Encrypting subtracts kb+7 and then XORs with kb-13.
        // Decrypting XORs first and then adds kb+7, which undoes both steps exactly because all
        // the byte arithmetic wraps modulo 256.
        for(int i = 0; i < result.length; i++){
            byte kb = key[(i % key.length)];
            byte sb = result[i];
            int xorKey = (byte)(kb - 13);
            int r;
            if(!encode){
                r = (byte)(sb ^ xorKey);
                r = (byte)(r + (((byte)(kb + 7))));
            } else {
                r = (byte)(sb - ((byte)(kb + 7)));
                r = (byte)(r ^ xorKey);
            }
            result[i] = (byte)r;
        }
        // After decrypting, all trailing zero bytes are removed. This strips the block padding,
        // along with any zero bytes that ended the original data.
        if(!encode){
            int i = result.length - 1;
            while((i >= 0) && (result[i] == 0)){
                i--;
            }
            return resizeBytes(result, i + 1);
        }
        return result;
    }

    /**
     * Method used to return next possible MultiTap char
     * @param key Current key pressed
     * @return the character for the key
     */
    public static char nextMultiTapChar(int key, Component owner){
        // Within 1600 ms of the last recorded key, with the same owner and the same key, the
        // repeat count advances. Any other case restarts at 0 and makes owner the current owner.
        // For example, pressing one digit three times quickly yields letters 0, 1 and 2 of its
        // group. lastKeyTime is not updated here, so callers must call markKeyTime.
        if(Math.abs((System.currentTimeMillis() - lastKeyTime)) < 1600){
            if(StringUtil.multiTapOwner == owner){
                if(StringUtil.lastKey == key){
                    repeatCount ++;
                    Component.setFlagI(true);
                }
                else {
                    repeatCount = 0;
                    Component.setFlagI(false);
                }
                
            } else {
                repeatCount = 0;
                Component.setFlagI(false);
                StringUtil.multiTapOwner = owner;
            }
            StringUtil.lastKey = key;
            return getMultiTapChar(key, repeatCount);
        }
        repeatCount = 0;
        Component.setFlagI(false);
        StringUtil.multiTapOwner = owner;
        StringUtil.lastKey = key;
        return getMultiTapChar(key, repeatCount);
    }

    /**
     * Method used to obtain possible multitap char
     * @param keyCode
     * @param sequence
     * @return next char in the sequence
     */
    private static char getMultiTapChar(int keyCode, int sequence) {
        // Subtracting 48, the code of '0', turns digit key codes into indices into
        // BaseConfig.keyLetters. The sequence wraps, so with a 4-letter group, sequence 5 selects
        // letter 1.
        String setChar = BaseConfig.keyLetters[keyCode-48];
        if (sequence >= setChar.length()) {sequence=sequence%setChar.length();}
        return setChar.charAt(sequence);
    }

    /**
     * After either reset method, this is true for any key other than -8.
     */
    public static boolean keyChanged(int key) {
        if (lastKey != key) return true; else return false;
    }

    public static void setMultiTapOwner(Component owner) {
        multiTapOwner = owner;
    }

    private static String prependZero(String in) {
        StringBuffer result = new StringBuffer();
        result.append("0");
        result.append(in);
        return result.toString();
    }

    /**
     * The frames are laid out side by side with equal widths. For example, a 120 px wide image
     * with 4 frames has 30 px frames, and frame 2 is drawn shifted 60 px left under a 30 px clip.
     * The clip is then reset to the full screen size from BaseConfig.
     */
    public static void drawImageFrame(Graphics g, Image img, int x, int y, int frame, int frames){
        int frameWidth = img.getWidth()/frames;

        g.setClip(x, y, frameWidth, img.getHeight());
        g.drawImage(img, x - (frame * frameWidth), y, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, BaseConfig.screenWidth, BaseConfig.screenHeight);
    }

    public static void markKeyTime() {
        lastKeyTime = System.currentTimeMillis();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Called each time a token ends, both while parsing and after it, so the next token starts
     * with no digits, parentheses or dash.
     */
    public static void resetParser() {
        inParens = false;
        closeParenSeen = false;
        digitCount = 0;
        parenDigits = 0;
        hasMinus = false;
        parseOk = true;
        currentToken = new StringBuffer();
    }

    /**
     * Two nulls are equal, and a single null is unequal to anything. Otherwise both strings are
     * lowercased and compared.
     */
    public static final boolean equalsIgnoreCase(String one, String anotherStr) {

        if ((one == null) && (anotherStr == null)) {
            return true;

        } else if ((one != null) && (anotherStr != null)) {
            one = one.toLowerCase();

            anotherStr = anotherStr.toLowerCase();

            return one.equals(anotherStr);

        } else {
            return false;

        }
    }

    private static byte[] toBytes(String s){
        if(encoding == null){
            initEncoding();
        }

        try{
                // If the encoding is unsupported, the result is an empty array. cipherBytes then
                // treats it as an empty key or empty data.
                return s.getBytes(encoding);
        } catch(UnsupportedEncodingException uee){
            System.out.println("Utils.string2byte()" + uee.toString());
            return new byte[0];
        }
    }

    /**
     * Wraps a into the range 0 to b-1 at most once. With b of 10, 12 gives 2, -3 gives 7, and 5
     * stays 5.
     */
    public static byte wrapSubtract(byte a, byte b){
        if (a >= 0){
            if (a <= b - 1){
                return a;
            } else {
                return (byte) (a - b);
            }
        } else {
            return (byte) (b + a);
        }
    }

    /**
     * Integer version of wrapSubtract, wrapping at most once. With size 5, -1 gives 4, 5 gives 0,
     * and 11 gives 6.
     */
    public static final int wrapIndex(int indx, int size){
        if (indx >= 0){
            if (indx <= size - 1){
                return indx;
            } else {
                return indx - size;
            }
        } else {
            return size + indx;
        }
    }

    /**
     * Tests if a string is null or length 0 and returns true, else returns false.
     *
     * @param s string to check
     * @return true / false
     */
    public static final boolean isEmpty(String s) {
        if (s == null || s.length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets everything resetMultiTapKey resets and also drops the owner, so the next press from
     * any component starts a new sequence.
     */
    public static final void resetMultiTapOwner(){
        repeatCount = 0;
        Component.setFlagI(false);
        lastKey = -8;
        multiTapOwner = null;
    }

    /**
     * Keeps the owner but forgets the last key, so the next press starts at the first letter of
     * its group.
     */
    public static final void resetMultiTapKey(){
        repeatCount = 0;
        Component.setFlagI(false);
        lastKey = -8;
    }
}
