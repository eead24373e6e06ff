/*
 * A one-shot worker thread that sends a single subscription HTTP GET chosen by `mode` to a URL
 * built from the SUBSCRIPTION_URL application property, then on success passes the parsed
 * owner.buckets to a ChatController display method or opens the terms screen. sendRequest shares
 * its state through the owner: it fills owner.itemFields once, clears and refills owner.buckets
 * through parseMessageBlock, and stops any InactivityTimer by clearing busy2. It then maps the
 * status code from getLastTarget to either success or a localized error popup. Create the thread
 * with a mode and start it; run does one request and ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SubscriptionThread
extends Thread
{
    // State
    private final ChatController owner;
    /**
     * Values 1 to 7 select a request in run; any other value makes run do nothing.
     */
    private int mode;
    
    // Network
    private MessengerClient connection;
    private String baseUrl;
    
    /**
     * Main run loop - dispatches based on mode.
     */
    public final void run()
    {
        // Each case sets serverUrl before calling sendRequest, because sendRequest opens whatever
        // URL the connection currently holds.
        switch (mode)
        {
            case 1: // Get info
            {
                connection.serverUrl = baseUrl + "/subscription?action=getaoc";
                
                if (sendRequest())
                {
                    owner.showTypes(owner.buckets);
                }
                break;
            }
            case 2: // Show terms
            {
                connection.serverUrl = baseUrl + "/subscription?action=getaoc" + "&bundle=TOU";
                
                if (sendRequest())
                {
                    // The DSC group from the just-parsed response becomes the terms text. The
                    // Animator screen is then built with header image and title, and pushed
                    // through openScreen, so going back returns to the previous screen.
                    BaseConfig.touText = owner.findGroup("DSC");
                    owner.animator = new Animator(1052);
                    owner.getAnimator().setText(BaseConfig.touText);
                    owner.getAnimator().setHeaderImage(owner.chatStore.getImage("/im_header"));
                    owner.getAnimator().setHeaderText(owner.chatStore.getImage("/im_header"), owner.findGroup("ToU"));
                    owner.getAnimator().layout();
                    owner.getAnimator().navigator = ChatController.getInstance();
                    
                    if (MessageList.isAnimating())
                    {
                        owner.alertBox.resumeFromPause();
                    }
                    
                    owner.navigator.openScreen(owner.getAnimator());
                }
                break;
            }
            case 3: // Subscribe
            {
                // The bundle parameter is whatever owner.getLastStatus() currently returns.
                connection.serverUrl = baseUrl + "/subscription?action=subscribe&subkey=vkey" + "&bundle=" + owner.getLastStatus();
                
                if (sendRequest())
                {
                    if (MessageList.isAnimating())
                    {
                        owner.alertBox.resumeFromPause();
                    }
                    
                    owner.alertBox.showTextPopup(owner.chatStore.getLocalString(219), 3000, 1064);
                }
                break;
            }
            case 4: // Inquiry
            {
                // Builds the same kind of URL as the other cases, baseUrl followed by the action
                // path.
                connection.serverUrl = (new StringBuffer(String.valueOf(String.valueOf(baseUrl)))).append("/subscription?action=inquiry").toString();
                
                if (sendRequest())
                {
                    owner.showInfo(owner.buckets);
                }
                break;
            }
            case 5: // FP bundle
            {
                connection.serverUrl = baseUrl + "/subscription?action=getaoc" + "&bundle=FP";
                // combo is reset to 0 before the request and raised to 1 only on success.
                // sendRequest's error popups branch on combo, so a failed request here uses the
                // combo == 0 popup style.
                owner.combo = 0;
                
                if (sendRequest())
                {
                    owner.combo = 1;
                }
                break;
            }
            case 6: // US bundle
            {
                connection.serverUrl = baseUrl + "/subscription?action=getaoc" + "&bundle=US";
                
                if (sendRequest())
                {
                    owner.showSummary(owner.buckets);
                }
                break;
            }
            case 7: // RP bundle
            {
                connection.serverUrl = baseUrl + "/subscription?action=getaoc" + "&bundle=RP";
                
                if (sendRequest())
                {
                    owner.showDescription(owner.buckets);
                }
                break;
            }
        }
    }
    
    /**
     * Constructs subscription thread for given mode.
     */
    private SubscriptionThread(ChatController owner, int mode)
    {
        this.owner = owner;
        this.mode = mode;
        connection = new MessengerClient();
        // The owner's messenger is cast to MIDlet to read the application property.
        baseUrl = ((MIDlet) owner.messenger).getAppProperty("SUBSCRIPTION_URL");
    }
    
    /**
     * Constructs subscription thread for given mode; the last argument is unused.
     */
    public SubscriptionThread(ChatController owner, int mode, MenuEntry target)
    {
        // Delegates to the private constructor; `target` is not stored.
        this(owner, mode);
    }
    
    /**
     * Sends subscription HTTP request and parses response.
     * Returns true on success, false on failure.
     */
    private boolean sendRequest()
    {
        // Initialize subscription data structures
        if (owner.itemFields[0] == null)
        {
            // Built only on the first request. The two vectors are index-aligned: position i of
            // itemFields[0] names a field and position i of itemFields[1] holds its Integer level.
            // AOC is added twice, at positions 0 and 2.
            owner.itemFields[0] = new Vector();
            owner.itemFields[1] = new Vector();
            
            owner.itemFields[0].addElement(new String("AOC"));
            owner.itemFields[1].addElement(new Integer(0));
            
            owner.itemFields[0].addElement(new String("INQ"));
            owner.itemFields[1].addElement(new Integer(0));
            
            owner.itemFields[0].addElement(new String("AOC"));
            owner.itemFields[1].addElement(new Integer(0));
            
            owner.itemFields[0].addElement(new String("BDL"));
            owner.itemFields[1].addElement(new Integer(1));
            
            owner.itemFields[0].addElement(new String("TTL"));
            owner.itemFields[1].addElement(new Integer(2));
            
            owner.itemFields[0].addElement(new String("TYP"));
            owner.itemFields[1].addElement(new Integer(2));
            
            owner.itemFields[0].addElement(new String("DSC"));
            owner.itemFields[1].addElement(new Integer(2));
            
            owner.itemFields[0].addElement(new String("EXP"));
            owner.itemFields[1].addElement(new Integer(2));
            
            owner.itemFields[0].addElement(new String("REC"));
            owner.itemFields[1].addElement(new Integer(2));
            
            owner.itemFields[0].addElement(new String("ENG"));
            owner.itemFields[1].addElement(new Integer(3));
            
            owner.itemFields[0].addElement(new String("GER"));
            owner.itemFields[1].addElement(new Integer(3));
        }

        // Open connection
        request:
        try
        {
            // These fields are set before openConnection so the opened connection sees them.
            connection.connectionOpen = true;
            connection.lastLoginVersion = "text/xml";
            connection.openConnection();

            // Set request method and send
            connection.setRequestMethod("GET");
            
            // The whole body is read before the status code is checked.
            byte[] response = connection.readResponse();
            new String(response);
            
            // Anything but HTTP 200 goes to the shared error handling below
            if (connection.getResponseCode() != 200)
            {
                // Leaves the try block. The finally still closes the connection, and control then
                // falls through to the shared network-error handling after the try.
                break request;
            }
            
            // Prepare response buckets
            if (owner.buckets[0] == null)
            {
                // The owner's index-aligned name/value vectors are reused across requests and
                // emptied here, so parsed results never mix with those of an earlier response.
                owner.buckets[0] = new Vector();
                owner.buckets[1] = new Vector();
            }
            else
            {
                // Clear existing vectors
                owner.buckets[0].removeAllElements();
                owner.buckets[1].removeAllElements();
            }
            
            // Parse response body
            owner.parseMessageBlock(response, 0);
            
            // Stop the inactivity timer
            if (owner.getWorker() != null)
            {
                // Clearing busy2 makes the timer's loop exit after its current 100 ms sleep, which
                // stops it from raising its own 90-second timeout popup. yield gives it a chance
                // to run, and the reference is dropped last.
                owner.busy2 = false;
                Thread.yield();
                owner.setWorker((InactivityTimer) null);
            }
            
            // Process the returned status code
            String target = owner.getLastTarget();
            // A null status means the response carried no code and the request counts as a
            // success. A non-numeric value makes parseInt throw, which lands in the catch and the
            // network-error path.
            if (target != null)
            {
                int code = Integer.parseInt(target);
                // Every error message starts with local string 90, followed by a space and a
                // code-specific string.
                StringBuffer message = new StringBuffer(owner.chatStore.getLocalString(Integer.parseInt("90")));
                
                switch (code)
                {
                    case 2000: // Success
                    {
                        // Success returns before any popup and leaves the parsed buckets for the
                        // caller in run.
                        return true;
                    }
                    
                    case 2040:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("4"))));
                        break;
                    }
                    
                    case 4020:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("5"))));
                        break;
                    }
                    
                    case 4040:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("6"))));
                        
                        // Replaces the buckets with a single TTL entry holding the message and
                        // shows it through showInfo. Returning true means the run case's own
                        // success action then also runs on these buckets.
                        if (owner.buckets[0] == null)
                        {
                            owner.buckets[0] = new Vector();
                            owner.buckets[1] = new Vector();
                        }
                        else
                        {
                            owner.buckets[0].removeAllElements();
                            owner.buckets[1].removeAllElements();
                        }
                        owner.buckets[0].addElement("TTL");
                        owner.buckets[1].addElement(message);
                        owner.showInfo(owner.buckets);
                        return true;
                    }
                    
                    case 4050:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("8"))));
                        break;
                    }
                    
                    case 5000:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("9"))));
                        break;
                    }
                    
                    case 5010:
                    {
                        // The first 5010 response (combo 0 or 1) raises combo to 2, writes the
                        // records and returns false with no popup. A later 5010 finds combo at 2
                        // and shows the message for string 10.
                        if (owner.combo < 2)
                        {
                            owner.combo = 2;
                            // Write three marker records into the record store
                            try
                            {
                                // The store name comes from getLastSender, and the store is
                                // created if missing. Each pass appends three identical records.
                                String storeName = owner.getLastSender();
                                RecordStore newRms = RecordStore.openRecordStore(storeName, true);
                                
                                byte[] fakeUser = "FirstTimeLaunched".getBytes();
                                newRms.addRecord(fakeUser, 0, fakeUser.length);
                                newRms.addRecord(fakeUser, 0, fakeUser.length);
                                newRms.addRecord(fakeUser, 0, fakeUser.length);
                                newRms.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                // Ignore creation error
                            }
                            // The finally block still closes the connection on this return.
                            return false;
                        }
                        
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("10"))));
                        break;
                    }
                    
                    case 5020:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("11"))));
                        break;
                    }
                    
                    case 5030:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("12"))));
                        break;
                    }
                    
                    case 5040:
                    {
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("13"))));
                        break;
                    }
                    
                    default:
                    {
                        // Unlisted codes get the same text as 5020.
                        message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("11"))));
                        break;
                    }
                }
                
                // Show error
                owner.currentBuddy = null;
                
                if (MessageList.isAnimating())
                {
                    owner.alertBox.resumeFromPause();
                }
                
                // With combo 0 the popup is shown after a soft-key layout, its handlers are
                // cleared and a default command is set. Otherwise a plain popup with another id is
                // shown.
                if (owner.combo == 0)
                {
                    FormScreen.layoutSoftKeys();
                    owner.alertBox.showPopup(message.toString(), 2147483647L, Integer.parseInt("2012"), 0);
                    owner.alertBox.clearHandlers();
                    owner.alertBox.setDefaultCommand(new MenuCommand(owner.chatStore.getLocalString(Integer.parseInt("95")), 2, 1));
                }
                else
                {
                    owner.alertBox.showPopup(message.toString(), 2147483647L, Integer.parseInt("200"), 0);
                }
                
                return false;
            }
            
            // No status code - success
            return true;
        }
        catch (Exception e)
        {
            // Reached by any exception in the request, including I/O errors and an unparseable
            // status code; it is only logged here.
            System.out.println((new StringBuffer(String.valueOf("err at try catch"))).append(e).toString());
            try
            {
                // The response code is read again inside its own try, and any failure is ignored.
                connection.getResponseCode();
            }
            catch (Exception ex)
            {
                // Ignore secondary error
            }
        }
        finally
        {
            // Runs on every exit from the try, including the returns inside it, so the connection
            // is closed before any of the popup code below runs.
            connection.closeConnections(false);
        }
        
        // Connection/network error handling
        if (owner.getWorker() != null)
        {
            // Stops the inactivity timer the same way as on success, so it cannot show a second
            // timeout popup.
            owner.busy2 = false;
            Thread.yield();
            owner.setWorker((InactivityTimer) null);
        }
        owner.currentBuddy = null;
        AppController.showSplash = false;
        
        if (MessageList.isAnimating())
        {
            owner.alertBox.resumeFromPause();
        }
        
        StringBuffer message = new StringBuffer(owner.chatStore.getLocalString(Integer.parseInt("90")));
        
        // Same two popup styles as the status-code errors, but with strings 91 or 182 and
        // different popup ids.
        if (owner.combo == 0)
        {
            FormScreen.layoutSoftKeys();
            message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("91"))));
            owner.alertBox.showPopup(message.toString(), 2147483647L, Integer.parseInt("2012"), 0);
            owner.alertBox.clearHandlers();
            owner.alertBox.setDefaultCommand(new MenuCommand(owner.chatStore.getLocalString(Integer.parseInt("95")), 2, 1));
        }
        else
        {
            message.append(" ").append(String.valueOf(owner.chatStore.getLocalString(Integer.parseInt("182"))));
            owner.alertBox.showPopup(message.toString(), 2147483647L, Integer.parseInt("11013"), 0);
        }
        
        // Every failure that reaches this point reports false, so run skips its success action.
        return false;
    }
}
