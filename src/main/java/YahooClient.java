/*
 * Runs one messaging session over a byte connection. packetBuilder builds outgoing requests and
 * connection sends them; incoming bytes arrive through onSocketObject, incomingPacket parses them,
 * and they are routed by packet id to the buddy list, notifications or the conference handler.
 * Socket and screen events come through resolve, which drives the login steps and, on Close or
 * Error, uses the shared Main.screenState to choose the message shown. Login runs in order:
 * beginLogin connects, the Connected event sends the key request, packet 87 triggers the logon
 * data, packet 85 at stage 0 opens the friend list, and packet 241 loads buddies and sets state 4.
 * The heartbeat timer sends keep-alives and expires typing marks.
 */
import javax.microedition.lcdui.Displayable;

public final class YahooClient implements Resolver, TimerListener {
	/**
	 * Stays 0 until the first packet 85 completes login, then becomes 1. The first packet 11 seen
	 * at stage 1 moves it to 2, so only that one is shown as new mail.
	 */
	public int stage;
	/**
	 * Mode 0 starts a fresh session and clears the buddy list, conferences and tabs. Mode 1 keeps
	 * them and backs up groups when login completes.
	 */
	public int loginMode;
	public BuddyList buddyList;
	private YmPacketReader incomingPacket;
	public PacketBuilder packetBuilder;
	public ByteSource connection;
	public TickThread heartbeat;

	public YahooClient() {
		this.buddyList = new BuddyList();
		this.packetBuilder = new PacketBuilder();
		this.incomingPacket = new YmPacketReader(this, "YMSG");
		this.heartbeat = new TickThread();
		// Each tick is also passed to sendKeepAlive, which sends only on multiples of 15.
		heartbeat.sleepMillis = 60000;
		heartbeat.listeners.add(this);
		connection = new ByteSource();
		connection.listeners.add(this);
	}

	//region Lifecycle & Navigation
	public final void release() {
		// The timer is stopped and nulled first, so onTimer skips its sends once release has
		// begun.
		if (this.heartbeat != null) {
			this.heartbeat.stop();
			this.heartbeat = null;
		}
		if (this.connection != null) {
			this.connection.release();
			this.connection = null;
		}
		if (this.buddyList != null) {
			this.buddyList.release();
			this.buddyList = null;
		}
		if (this.packetBuilder != null) {
			this.packetBuilder.release();
			this.packetBuilder = null;
		}
		if (this.incomingPacket != null) {
			this.incomingPacket.release();
			this.incomingPacket = null;
		}
		HttpFetcher.release();
	}

	public final void beginLogin(int mode) {
		// State 3 tells resolve that any Close or Error from now on is a connection failure during
		// login.
		Main.screenState = 3;
		this.loginMode = mode;
		this.stage = 0;
		// Drops any previous connection and timer before the builder is reset and given the
		// current credentials from Main.
		this.resetState();
		this.packetBuilder.reset();
		this.packetBuilder.userId = Main.loginId;
		this.packetBuilder.password = Main.password;
		MessageCanvas.showMessage(this, 0, "Please Wait...", "Preparing Login");
		MessageCanvas.instance.overlayEnabled = true;
		// Mode 0 wipes all session screens and lists; a reconnect in mode 1 leaves them in place.
		if (this.loginMode == 0) {
			Main.closeSessionScreens(false);
			this.buddyList.reset();
			Main.conferenceHandler.flush();
			Main.tabBar.removeAllTabs();
		}
		Main.openConnectionScreen();
		Main.closeDialogs(true);
		// Connecting is the last step, and resolve handles the Connecting and Connected events it
		// produces.
		this.connection.connect(Main.serverHost, Main.serverPort);
	}

	/**
	 * Uses connection.close, while resetSession uses connection.reset; both stop the timer loop
	 * and release the HTTP fetcher.
	 */
	private void resetState() {
		this.heartbeat.stopLoop();
		this.connection.close();
		HttpFetcher.release();
		Utils.collectGarbage();
	}

	private void resetSession() {
		this.heartbeat.stopLoop();
		this.connection.reset();
		HttpFetcher.release();
		Utils.collectGarbage();
	}
	//endregion

	//region Packet Handling
	public final int onSocketObject(String source, String event, Object data) {
		return this.processPacket((ByteSource) data);
	}

	/**
	 * Returns 2 when data is null or the reader reports 2 or 3. Returns 1 after a whole packet is
	 * dispatched, and 0 for any other reader result.
	 */
	private int processPacket(ByteSource data) {
		int result = 0;
		if (data == null) { return 2; }

		int parseResult;
		if ((parseResult = this.incomingPacket.readPacket(data)) == 3) {
			// A reader result of 3 while logging in or online sets state 9, which resolve reports
			// as a server error on the next Close or Error.
			if (Main.screenState == 3 || Main.screenState == 4) { Main.screenState = 9; }
			result = 2;
		} else if (parseResult == 2) {
			result = 2;
		} else if (parseResult == 1) {
			result = 1;
			switch (this.incomingPacket.packetId) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 198:
				case 240:
					// When a handler returns 3, the friend list is refreshed in place; any other
					// result sends the user back to the entry screen.
					if (this.buddyList.handleBuddyUpdate(this.incomingPacket) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 6:
					if (this.buddyList.handleMessages(this.incomingPacket, false) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 11:
					if (this.stage == 1) {
						this.stage = 2;
						Notifications.showNewEmail(this.incomingPacket);
					} else {
						Notifications.showEmail(this.incomingPacket);
					}
					break;
				case 17:
				case 19:
					//unhandled commands
					break;
				case 20:
					Notifications.showSystemMessage(this.incomingPacket);
					break;
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
					Main.conferenceHandler.handlePacket(this.incomingPacket);
					break;
				case 32:
					if (this.buddyList.handleMessages(this.incomingPacket, true) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 74:
					if (this.buddyList.handleVoicePm(this.incomingPacket) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 75:
					if (this.buddyList.handleNotify(this.incomingPacket) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 131:
					// These handlers return a boolean, and nothing is redrawn when they return
					// false.
					if (this.buddyList.handleAddBuddy(this.incomingPacket)) {
						refreshDisplay();
					}
					break;
				case 132:
					if (this.buddyList.handleRemoveBuddy(this.incomingPacket)) {
						refreshDisplay();
					}
					break;
				case 133:
					if (this.buddyList.handleIgnoreReply(this.incomingPacket)) {
						// The handler fills messages, the notification shows them, and then they
						// are cleared so they do not carry into the next notification.
						Notifications.showUserIgnored(this.buddyList.messages);
						this.buddyList.clearMessages();
					}
					break;
				case 137:
					if (this.buddyList.handleRename(this.incomingPacket)) {
						refreshDisplay();
					}
					break;
				case 157:
					Notifications.showChatInvite(this.incomingPacket);
					break;
				case 183:
					Notifications.showGameInvite(this.incomingPacket);
					break;
				case 185:
					if (this.buddyList.handleAllowReply(this.incomingPacket)) {
						Main.navigateToEntry(false);
					}
					break;
				case 208:
					if (this.buddyList.handleAudible(this.incomingPacket) == 3) {
						refreshDisplay();
					} else {
						Main.navigateToEntry(false);
					}
					break;
				case 210:
					Notifications.showPhotoSharing(this.incomingPacket);
					break;
				case 214:
					if (this.buddyList.handleAddResult(this.incomingPacket) == 2) {
						Notifications.showFriendAddRequest(this.buddyList.messages);
						this.buddyList.clearMessages();
					}
					break;
				case 220:
					Notifications.showFileTransfer(this.incomingPacket);
					break;
				case 231:
					if (this.buddyList.handleMoveBuddy(this.incomingPacket)) {
						refreshDisplay();
					}
					break;
				case 84:
				case 2001:
					// Field 66 selects the state shown when the connection ends. For example, 13
					// gives state 5, shown as Invalid Password, and 1015 while online gives state
					// 12, shown as another logon.
					resolveLoginStatus(this.incomingPacket);
					resetSession();
					break;
				case 85:
					// Login completion runs only for the first packet 85; later ones only update
					// the user's own info below.
					if (this.stage == 0) {
						PacketBuilder.resetSession();
						this.stage = 1;
						if (Main.status != 12) {
							this.sendStatus();
						}
						if (this.loginMode == 1) {
							this.buddyList.backupGroups();
						}
						// The timer starts here, so keep-alives and typing expiry run only after
						// login completes.
						this.buddyList.lastUpdate = System.currentTimeMillis();
						this.heartbeat.start();
						FriendListCanvas.show(this);
						FriendListCanvas.instance.showMainMenu();
						FriendListCanvas.instance.listView.clearItems();
						FriendListCanvas.instance.listView.addItem(-1, "", Main.markupParser.parse("<#ffffff><b>Loading..."));
						Main.openFriendListScreen();
						Main.closeConnectionScreen();
						MessageCanvas.dispose();
					}
					this.buddyList.handleOwnInfo(this.incomingPacket);
					break;
				case 87:
					// showStatus returns false once the user has cancelled (state 13), which stops
					// the logon from being sent.
					if (showStatus("Encryption")) {
						// The session key from this packet is stored before buildLogon runs.
						this.packetBuilder.sessionKey = this.incomingPacket.sessionId;
						byte[] loginData;
						if ((loginData = this.packetBuilder.buildLogon(this.incomingPacket, Main.status)) == null) {
							// State 17 makes the next Close or Error show the encryption error
							// text, and the method returns 2 straight away.
							Main.screenState = 17;
							return 2;
						}
						showStatus("Request Login");
						this.connection.send(loginData);
						showStatus("Verification");
					}
					break;
				case 241:
					this.buddyList.handleBuddyList(this.incomingPacket);
					// State 4 marks the session as online, so a later Close or Error is reported
					// as a forced log off.
					Main.screenState = 4;
					Main.refreshMenus();
					Main.tabBar.setSelectedIndex(0);
					break;
				default:
					Utils.print(new StringBuffer("Error ").append(this.toString()).append(",Undefined data:").append(this.incomingPacket.packetId).toString());
					break;
			}
		}
		this.incomingPacket.reset();
		return result;
	}

	/**
	 * Maps field 66 to a screen state. 1 or 1003 give 8, 3 gives 6, 13 gives 5, 1015 gives 12 when
	 * online and 10 otherwise, and a missing or other code gives 10. It returns true on every
	 * path.
	 */
	private static boolean resolveLoginStatus(YmPacketReader packet) {
		String code;
		if ((code = packet.lookup("66")) != null) {
			if (code.equals("1") || code.equals("1003")) {
				Main.screenState = 8;
				return true;
			} else if (code.equals("3")) {
				Main.screenState = 6;
				return true;
			} else if (code.equals("13")) {
				Main.screenState = 5;
				return true;
			} else if (code.equals("1015")) {
				if (Main.screenState == 4) {
					Main.screenState = 12;
					return true;
				}
				Main.screenState = 10;
				return true;
			}
		}
		Main.screenState = 10;
		return true;
	}

	private void expireTyping() {
		// The entry screen is shown again only when a typing mark has actually expired.
		if (this.buddyList.expireTypingMarks()) {
			Main.navigateToEntry(false);
		}
	}
	//endregion

	//region Event Resolution
	public final int resolve(String source, String event, String data) {
		// Acts only on events from SockClient, the login, setting, status, wait and info frames,
		// and YMData; it returns 0 in every case.
		if (source.equals("SockClient")) {
			if (event.equals("Connecting")) {
				showStatus("Connecting");
			} else if (event.equals("Connected")) {
				// The key request goes out only if the user has not cancelled while connecting.
				if (showStatus("Connected")) {
					this.sendKey();
					showStatus("Request Key");
				}
			} else if (event.equals("Close") || event.equals("Error")) {
				int imageType = 1;
				String title = null;
				String desc = null;
				// Every message starts with the current time, formatted with the Main.timeFixed
				// offset, followed by a newline.
				String intro = new StringBuffer(String.valueOf(DateTimeFormat.format(System.currentTimeMillis(), Main.timeFixed, 18))).append("\n").toString();
				if (Main.screenState == 5) {
					title = "Login";
					desc = "Invalid Password";
				} else if (Main.screenState == 6) {
					title = "Login";
					desc = "Invalid Username";
				} else if (Main.screenState == 7) {
					title = "Login";
					desc = "Username Locked";
				} else if (Main.screenState == 6) {
					title = "Login";
					desc = "Unknown ID";
				} else if (Main.screenState == 11) {
					title = "Log Off Forcefully";
					desc = "Sometime not actually have been Log off from Yahoo Server";
				} else if (Main.screenState == 8) {
					title = "Log Off";
					desc = "You have been successfuly log off";
				} else if (Main.screenState == 3) {
					// Image 5 is used for a first login and 6 for a reconnect; any other mode
					// keeps 1.
					if (this.loginMode == 0) {
						imageType = 5;
					} else if (this.loginMode == 1) {
						imageType = 6;
					}
					title = "Connection Error";
					desc = new StringBuffer(String.valueOf(event)).append(",").append(data).toString();
				} else if (Main.screenState == 13) {
					if (this.loginMode == 0) {
						imageType = 5;
					} else if (this.loginMode == 1) {
						imageType = 6;
					}
					title = "Login";
					desc = "Interrupt by user";
				} else if (Main.screenState == 12) {
					imageType = 6;
					title = "Log Off Forcefully";
					desc = "Because another logon operation";
					Main.soundPlayer.playDisconnect();
				} else if (Main.screenState == 4) {
					Main.screenState = 10;
					imageType = 6;
					title = "Log Off Forcefully";
					desc = new StringBuffer(String.valueOf(event)).append(",").append(data).toString();
					Main.soundPlayer.playDisconnect();
				} else if (Main.screenState == 9) {
					imageType = 6;
					title = "Server Error";
					desc = "Unrecovery damage after 600 Second / 2048 byte";
				} else if (Main.screenState == 17) {
					imageType = 6;
					title = "Client Error";
					desc = new StringBuffer("Encryption error,please try again! For futher information goto www.examplesoft.example\r\n").append(Utils.sharedBuffer.toString()).toString();
				} else if (Main.screenState == 14) {
					title = "Login";
					desc = "Invalid SHMessenger Username/Password! For futher information goto www.shmessenger.ro ";
				} else if (Main.screenState == 15) {
					title = "Login";
					desc = "Invalid Yahoo ID/Password! For futher information goto mail.yahoo.com";
				} else if (Main.screenState == 16) {
					imageType = 6;
					title = "Server Error";
					desc = "Unknown error in SHMessenger server/YM Server";
					Main.soundPlayer.playDisconnect();
				} else if (Main.screenState == 10) {
					// Uses image 5 if login never completed (stage 0), and 6 otherwise.
					if (this.stage == 0) {
						imageType = 5;
					} else {
						imageType = 6;
					}
					title = "Client Error";
					desc = "Unhandled Error";
					Main.soundPlayer.playDisconnect();
				}
				// After the text is chosen, the connection is reset and the wait screen is shown
				// over tab 0 with dialogs closed.
				this.resetState();
				MessageCanvas.showMessage(this, imageType, title, new StringBuffer(String.valueOf(intro)).append(desc).toString());
				MessageCanvas.instance.overlayEnabled = true;
				Main.openConnectionScreen();
				Main.tabBar.setSelectedIndex(0);
				Main.closeDialogs(true);
				Main.refreshMenus();
			}
		} else if (source.equals("FrameLogin") && event.equals("Exit")) {
			// Each login-screen choice opens its next screen before LoginScreen.close is called.
			if (data.equals("After Close")) {
				Main.exitApplication(Main.identityChanged, false);
			} else if (data.equals("After Connect")) {
				this.beginLogin(0);
				LoginScreen.close();
			} else if (data.equals("After Setting")) {
				SettingForm.show(this);
				LoginScreen.close();
			} else if (data.equals("After Status")) {
				StatusForm.open(this);
				LoginScreen.close();
			} else if (data.equals("After System Info")) {
				Notifications.showSystemInfo(this);
				LoginScreen.close();
			} else if (data.equals("After About")) {
				Notifications.showAbout(this);
				LoginScreen.close();
			}
		} else if (source.equals("FrameSetting") && event.equals("Exit")) {
			// Leaving settings or status returns to the login screen; leaving status also saves
			// the identity if it changed.
			LoginScreen.open(this);
			SettingForm.dispose();
		} else if (source.equals("FrameStatus") && event.equals("Exit")) {
			LoginScreen.open(this);
			StatusForm.close();
			Main.saveIdentityIfChanged();
		} else if (source.equals("FrameWait") && event.equals("Exit")) {
			if (data.equals("After Connect")) {
				this.beginLogin(0);
			} else if (data.equals("After Reconnect")) {
				this.beginLogin(1);
			} else if (data.equals("After Force Close")) {
				// States 11 and 13 are set before the session reset, so the Close or Error that
				// follows shows the forced log off or user interrupt text.
				Main.screenState = 11;
				this.resetSession();
			} else if (data.equals("After Cancel")) {
				Main.screenState = 13;
				this.resetSession();
			} else {
				// Any other reason falls back to the login screen, with all session screens,
				// dialogs and tabs closed.
				this.resetState();
				LoginScreen.open(this);
				Main.closeSessionScreens(true);
				Main.closeDialogs(false);
				Main.tabBar.removeAllTabs();
			}
		} else if (source.equals("FrameInfo") && event.equals("Exit")) {
			InfoCanvas.close();
			LoginScreen.open(this);
		} else if (source.equals("YMData")) {
			Utils.print(new StringBuffer().append(this).append(" Error YMData,").append(event).append(":").append(data).toString());
			// Only the recover-timeout damage report changes state; other YMData events are just
			// logged.
			if (event.equals("Damage") && data.equals("Recover TimeOut")) {
				Main.screenState = 9;
				this.resetState();
			}
		}
		return 0;
	}
	//endregion

	//region Timer Callback
	public final int onTimer(String source, int value) {
		// heartbeat is null after release, so late ticks do nothing.
		if (this.heartbeat != null) {
			this.sendKeepAlive(value);
			this.expireTyping();
		}
		return 0;
	}
	//endregion

	//region Outgoing Commands
	private void sendKey() {
		this.connection.send(this.packetBuilder.buildAuth());
	}

	public final void sendLogOff() {
		// State 8 is set first, so the close that follows shows the log off message.
		Main.screenState = 8;
		this.connection.send(this.packetBuilder.buildLogoff());
	}

	private void sendKeepAlive(int tick) {
		// With a counting tick, ticks 15, 30 and 45 send a keep-alive and ticks 1 to 14 do not.
		if (tick % 15 == 0) {
			this.connection.send(this.packetBuilder.buildKeepAlive());
		}
	}

	public final void sendStatus() {
		this.connection.send(this.packetBuilder.buildStatusUpdate(Main.status, Main.statusText, Main.busy));
	}

	public final void sendAddFriend(String friend, String message, String group) {
		this.connection.send(this.packetBuilder.buildAddBuddy(friend, message, group, this.buddyList.ownName, this.buddyList.ownInfo));
	}

	public final void sendRemoveFriend(String friend, String group) {
		this.connection.send(this.packetBuilder.buildRemoveBuddy(friend, group));
	}

	public final void sendMoveFriend(String friend, String oldGroup, String newGroup) {
		this.connection.send(this.packetBuilder.buildChangeGroup(friend, oldGroup, newGroup));
	}

	public final void sendStealth(String who, boolean on) {
		// Requests that name the reserved server account are dropped without sending.
		if (!who.equals("examplesoft_server")) {
			this.connection.send(this.packetBuilder.buildStealth(who, on));
		}
	}

	public final void sendIgnore(String who, boolean on) {
		if (!who.equals("examplesoft_server")) {
			this.connection.send(this.packetBuilder.buildIgnore(who, on));
		}
	}

	public final void sendApprove(String who) {
		this.connection.send(this.packetBuilder.buildApprove(who));
	}

	public final void sendReject(String who, String reason) {
		this.connection.send(this.packetBuilder.buildReject(who, reason));
	}

	public final void sendTyping(String friend) {
		this.connection.send(this.packetBuilder.buildTyping(this.packetBuilder.userId, friend));
	}

	public final void sendMessage(String who, String text) {
		this.connection.send(this.packetBuilder.buildMessage(who, text));
	}

	public final void reportUnsupported(String who, String text) {
		// Sends a fixed not-supported notice, wrapped around text, to who as an ordinary message.
		this.sendMessage(who, new StringBuffer("*** 'Examplesoft Yahoo Ver 2.2.0 (freeware)' not supported ").append(text).append(" ***").toString());
	}

	public final void sendRenameGroup(String oldName, String newName) {
		this.connection.send(this.packetBuilder.buildRenameGroup(oldName, newName));
	}

	public final void sendConference(String conferenceName, String roomNumber, String message) {
		this.connection.send(this.packetBuilder.buildConferenceNotice(conferenceName, roomNumber, message));
	}

	public final void sendWebcamReply(String who, String text) {
		this.connection.send(this.packetBuilder.buildWebcamReply(who, text));
	}

	public final void sendInvite(String who, String text) {
		this.connection.send(this.packetBuilder.buildFriendRequest(who, text));
	}

	public final void sendAlert(String who, String text, String message) {
		this.connection.send(this.packetBuilder.buildNotify(who, text, message));
	}
	//endregion

	//region Helpers
	private static boolean showStatus(String message) {
		// Returns false while the state is 13, the value set when the user cancels on the wait
		// screen, so the login steps that depend on it stop.
		if (Main.screenState != 13) {
			MessageCanvas.instance.setMessage(message);
			return true;
		}
		return false;
	}

	private static void refreshDisplay() {
		// If the friend list exists, it is refreshed and told whether it is visible. The entry
		// screen is shown only if the list is missing or hidden.
		if (FriendListCanvas.instance != null) {
			boolean visible = FriendListCanvas.instance.isShown();
			FriendListCanvas.instance.refresh(visible);
			if (visible) { return; }
		}
		Main.navigateToEntry(false);
	}

	public final boolean handleHardwareRequest(String sender, String message) {
		// Reacts only to the exact request text from the reserved server account, and returns
		// false either way.
		if (sender.equals("examplesoft_server") && message.equals("#REQUEST_HARDWARE")) {
			this.sendHardwareInfo();
		}
		return false;
	}

	private void sendHardwareInfo() {
		StringBuffer hwInfo;
		(hwInfo = new StringBuffer()).append("#HARDWARE");
		// One timestamp is formatted twice, with offset 0 and with Main.timeFixed, so both times
		// come from the same instant.
		long currentTime = System.currentTimeMillis();
		hwInfo.append("#Version:2.2.0 (freeware)");
		hwInfo.append(new StringBuffer("#JavaTime:").append(DateTimeFormat.format(currentTime, 0, 17)).toString());
		hwInfo.append(new StringBuffer("#AppTime:").append(DateTimeFormat.format(currentTime, Main.timeFixed, 17)).toString());
		hwInfo.append(new StringBuffer("#TimeFixed:").append(Main.timeFixed).toString());
		hwInfo.append(new StringBuffer("#Width:").append(Main.screenWidth).toString());
		hwInfo.append(new StringBuffer("#Height:").append(Main.screenHeight).toString());
		hwInfo.append(new StringBuffer("#MaxMemory:").append(Runtime.getRuntime().totalMemory()).toString());
		hwInfo.append(new StringBuffer("#FreeMemory:").append(Runtime.getRuntime().freeMemory()).toString());
		hwInfo.append(new StringBuffer("#PlatForm:").append(System.getProperty("microedition.platform")).toString());
		hwInfo.append(new StringBuffer("#Encoding:").append(System.getProperty("microedition.encoding")).toString());
		hwInfo.append(new StringBuffer("#Locale:").append(System.getProperty("microedition.locale")).toString());
		hwInfo.append(new StringBuffer("#CLDC:").append(System.getProperty("microedition.configuration")).toString());
		hwInfo.append(new StringBuffer("#MIDP:").append(System.getProperty("microedition.profiles")).toString());
		// The fields are joined as hash-prefixed name:value pairs and sent as one message to the
		// server account.
		this.sendMessage("examplesoft_server", hwInfo.toString());
	}
	//endregion
}
