/*
 * Holds the app-wide resources and, in separately constructed instances, polls a push
 * MessageConnection on a background thread. getInstance lazily creates the singleton, whose
 * private constructor creates the static MessengerClient resource store. init then records the
 * MIDlet, loads strings and gets the ScreenStack. The public constructor starts the polling thread
 * instead. Every 2 seconds that thread receives a message and dispatches it by text prefix to
 * contact requests, status updates or a plain popup. start shows the splash or "where to find"
 * popups, and handleCommand launches the install URL from popup 1007.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Holds the shared application resources and polls the push message
 * connection for incoming service messages
 */
public final class ChatClient implements Runnable {
	/**
	 * Only getInstance assigns this; the polling constructor never sets or reads it.
	 */
	private static ChatClient instance;
	public static String language = "en-US";
	public static MIDlet midlet;
	/**
	 * Created by the private constructor, so static users such as showSplash need getInstance to
	 * have run first.
	 */
	public static MessengerClient resources;
	public static boolean exiting = false;
	public static boolean splashEnabled = true;
	private ThemeManager themeManager;
	private MessageList screen;
	public ActionListener listener;
	public ScreenStack displayManager;
	private ByteReader connection;
	public Thread pollThread;
	public MessageConnection messageConnection;

	private ChatClient() {
		exiting = false;
		resources = new MessengerClient(100);
	}

	/**
	 * The thread starts last, after both fields are assigned, so run sees the connection and the
	 * MessageConnection.
	 */
	public ChatClient(ByteReader connection, MessageConnection messageConn) {
		this.connection = connection;
		pollThread = new Thread(this);
		messageConnection = messageConn;
		pollThread.start();
	}

	/**
	 * Returns the MIDlet instance this app is running in
	 */
	public static MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Initializes the chat client with resources
	 */
	public final void init(MIDlet midlet, String name, String[] keys,
			String[] values) {
		// The static midlet must be set before Display.getDisplay is called two lines down.
		ChatClient.midlet = midlet;
		resources.loadStrings(name, keys, values);
		displayManager = ScreenStack.getInstance(Display.getDisplay(ChatClient.midlet));
	}

	/**
	 * Removes the splash screen image from the resource cache
	 */
	public static void showSplash() {
		// Drops the "/splashscrn" entry from the shared resource cache.
		resources.removeCachedObject("/splashscrn");
	}

	public static ChatClient getInstance() {
		if (instance == null)
			instance = new ChatClient();
		return instance;
	}

	public void run() {
		String text;
		ServiceRequest request;
		Contact account;
		String connectMsg;
		int presetIndex;
		String statusCode;
		String matchResource;
		int separatorIndex;
		String accountAlias;
		String statusText;
		Message message;
		boolean running = false;
		while (true) {
			if (running)
				return;
			try {
				// Each loop pass first sleeps 2000 ms, so the poll never repeats faster than every
				// 2 seconds, even on skip paths.
				Thread.sleep(2000);
				// Nothing is received until the controller reports inPlatform and a
				// MessageConnection exists.
				if (!ChatController.getInstance().inPlatform
						|| messageConnection == null) {
					continue;
				}
				message = messageConnection.receive();
			} catch (IOException e) {
				connection.handleFailure();
				continue;
			} catch (SecurityException e) {
				connection.handleFailure();
				continue;
			} catch (Exception e) {
				connection.handleFailure();
				continue;
			}
			if (message != null) {
				if (message instanceof TextMessage) {
					text = ((TextMessage) message).getPayloadText();
				} else if (message instanceof BinaryMessage) {
					// Binary payloads are decoded with the platform default charset.
					text = new String(((BinaryMessage) message)
							.getPayloadData());
				} else {
					continue;
				}

				if (text != null) {
					// The prefix test ignores case, so "wvci" also matches.
					if (text.regionMatches(true, 0, "WVCI", 0, "WVCI"
							.length())) {
						// Needs at least 9 characters so that substring(9) is valid; e.g. "WVCI
						// xyz aim" yields "aim" after index 9.
						if (text.length() < 9) {
							continue;
						}
						text.substring(5, 8);
						statusText = text.substring(9).trim();
						// The lookup uses the raw name, so the "yhoo" to "Yahoo" rename below only
						// changes the popup text.
						account = ChatController.getInstance()
								.findContactByName(statusText);
						if ("yhoo".equals(statusText))
							statusText = "Yahoo";
						if (account != null) {
							// A contact that hasIcon gets a type 33 request queued and is selected
							// when push connections exist; any other contact gets text 15 with
							// %commName% replaced, shown as a popup.
							if (account.hasIcon()) {
								request = connection.createRequest(33,
										account);
								request.account = account;
								ByteReader
										.getRequestQueue(connection)
										.addElement(request);
								if (ChatController.getInstance().hasPushConnections) {
									ChatController.getInstance().selectContact(account);
								}
							} else {
								connectMsg = ChatController.getInstance()
										.getIndexedText(15, account);
								MessageList.getSharedInstance()
										.showPopup(
												MessengerClient.replaceIgnoreCase(
														connectMsg,
														"%commName%",
														statusText),
												3000, 600, 0);
							}
						}
					} else if (text.startsWith("WVLR")) {
						// The status code is the text from after "UI=" up to the next space, and
						// the alias is everything after the first "CO="; e.g. "WVLR UI=5 CO=msn"
						// sets status "5" on contact "msn".
						presetIndex = text.indexOf("UI=");
						if (presetIndex != -1) {
							int statusEnd = text.indexOf(" ", presetIndex);
							// Without a space after "UI=", the message is dropped.
							if (statusEnd == -1) {
								continue;
							}
							statusCode = text.substring(
									presetIndex + 3,
									statusEnd);
							matchResource = "CO=";
							separatorIndex = text.indexOf(matchResource);
							if (separatorIndex != -1) {
								accountAlias = text.substring(separatorIndex
										+ matchResource.length());
								account = ChatController.getInstance()
										.findContactByName(accountAlias);
								if (account != null) {
									ChatController.getInstance()
											.setContactStatus(statusCode,
													account);
								}
							}
						}
					} else {
						// Any other text is shown as-is in a 3000 ms popup.
						MessageList.getSharedInstance().showPopup(text,
								3000, 200, 0);
					}
				}
			}
		}
	}

	public final void setupScreen(FormScreen form, MessageList list, String headerImagePath) {
		// Binds this client's listener to the shared back and home commands; the header image is
		// set only when a path is given.
		form.setNavigation(listener, BaseConfig.backCommand);
		form.setHomeNavigation(listener, BaseConfig.homeCommand);
		Image background = resources.findImage("/background", false);
		FormScreen.setTitleImage(background);

		if (headerImagePath != null) {
			Image header = resources.getImage(headerImagePath);
			form.setHeaderImage(header);
		}
	}

	public final boolean handleCommand(Command command) {
		boolean processed = false;
		screen = MessageList.getSharedInstance();

		// Only popup 1007 with the install command is handled here; every other case returns
		// false.
		switch (screen.textX) {
		case 1007:
			if (command == BaseConfig.installCommand) {
				try {
					screen.resumeFromPause();
					// Uses the NEW_MIDLET_URL setting when present and otherwise the theme
					// manager's status text, so start must have stored a manager first.
					String str = resources.getSettingByKey("NEW_MIDLET_URL");
					if (str == null) {
						str = themeManager.getStatusText();
						midlet.platformRequest(str);
						midlet.notifyDestroyed();
					} else {
						midlet.platformRequest(str);
						midlet.notifyDestroyed();
					}
				} catch (Exception e) {
				}
				processed = true;
			}
			break;
		}
		return processed;
	}

	/**
	 * Stores the listener and theme manager, sets banner and command icons, and shows a splash
	 * popup with a duration of Integer.MAX_VALUE; it always returns false.
	 */
	public final boolean start(ActionListener listener, ThemeManager manager) {
		themeManager = manager;
		this.listener = listener;
		screen = MessageList.getSharedInstance();
		Image bannerUp = resources.getImage("/downarrow");
		Image bannerDown = resources.getImage("/uparrow");
		FormScreen.setBannerImage(bannerUp, bannerDown);
		int textId = 229;
		String splashText = resources.getLocalString(textId);
		// The image index is loaded before the splash lookup below.
		resources.loadImageIndex();

		Image splash = resources.findImage("/splashscrn", false);
		// With a "/splashscrn" image, the image popup is shown and AppController.showSplash is
		// set; otherwise localized text 229 is shown.
		if (splash != null) {
			AppController.showSplash = true;
			Image displayImage = resources.getImage("/splashscrn");

			screen.showImagePopup(displayImage, 2147483647L, 200);
		} else {
			screen.showPopup(splashText, 2147483647L, 200, 3);
		}
		Image rightArrow = resources.getImage("/rightarrow");

		Image rightDisabled = resources.getImage("/rightdisabled");
		MessageList.setCommandIcons(rightArrow, rightDisabled);
		// The setting is parsed in base 10; any non-zero value shows popup 1012, but only if a
		// "/wheretofind" image exists.
		int where = resources.parseSettingByKey("WHERE_TO_FIND_CLIENT", 10);
		if (where != 0) {
			Image imageName = resources.findImage("/wheretofind", false);
			if (imageName != null) {
				screen.showImageTextPopup(imageName, null, 2147483647L, 1012, 0);
			}
		}
		return false;
	}
}
