import java.util.Vector;

public final class MessageDispatcher implements Resolver {
    public ChannelManager channels = new ChannelManager();

    public final void flush() {
        channels.removeAll();
    }

    /**
     * Leaves channels null, so nothing may use this dispatcher afterwards; flush() empties it but
     * keeps it usable.
     */
    public final void release() {
        if (channels != null) {
            channels.clear();
            channels = null;
        }
    }

    /**
     * Only packet ids 23 to 29 are handled; any other id is ignored. The packet's own state is
     * returned unchanged.
     */
    public final int handlePacket(YmPacketReader packet) {
        switch (packet.packetId) {
            case 23:
                channels.handleChannelError(packet);
                break;
            // An invite notice is shown only when updateChannel returns an entry.
            case 24: {
                EntryList entry;
                if ((entry = channels.updateChannel(packet, true)) != null) {
                    Notifications.showConferenceInvite(entry);
                }
                break;
            }
            case 25:
                channels.handleJoin(packet);
                break;
            case 26:
                channels.handleDecline(packet);
                break;
            case 27:
                channels.handleLeave(packet);
                break;
            case 28: {
                EntryList entry;
                if ((entry = channels.updateChannel(packet, false)) != null) {
                    Notifications.showConferenceInvite(entry);
                }
                break;
            }
            // Result 2 means pending holds a conference name at 0 and a member at 1; pending is
            // emptied after the logoff so the same pair is not sent again.
            case 29: {
                if (channels.handleMessage(packet) == 2) {
                    leaveUnknown((String) channels.pending.elementAt(0), (String) channels.pending.elementAt(1));
                    channels.pending.removeAllElements();
                }
                break;
            }
        }
        return packet.state;
    }

    /**
     * The invite is sent and the tab opened only if the channel could be created.
     */
    public final boolean createConference(String title, Vector members, String subject) {
        boolean sent = false;
        EntryList entry;
        if ((entry = channels.createChannel(title, members, subject)) != null) {
            sent = true;
            Main.session.connection.send(Main.session.packetBuilder.buildConferenceInvite(entry));
            showConference(entry);
        }
        return sent;
    }

    /**
     * Returns false without touching the UI when no channel has this name. Members are added
     * locally even if no invite packet was built.
     */
    public final boolean inviteMore(String name, Vector users, String text) {
        boolean sent = false;
        EntryList entry;
        if ((entry = channels.findChannel(name)) != null) {
            byte[] bytes;
            if ((bytes = Main.session.packetBuilder.buildConferenceAddInvite(entry, users, text)) != null) {
                sent = true;
                Main.session.connection.send(bytes);
            }
            int size = users.size();
            for (int index = 0; index < size; index++) {
                String x;
                // The local user is never added as a member of its own conference.
                if ((x = (String) users.elementAt(index)) != null && !x.equals(Main.session.packetBuilder.userId)) {
                    ChannelManager.addMember(entry, x, false);
                }
            }
            showConference(entry);
            return sent;
        }
        return sent;
    }
    /**
     * The channel is registered before the logon is sent, and only when a logon packet could be
     * built.
     */
    public final boolean join(EntryList entry) {
        boolean sent = false;
        byte[] bytes;
        if (entry != null && (bytes = Main.session.packetBuilder.buildConferenceLogon(entry)) != null) {
            sent = true;
            channels.insertChannel(-1, entry);
            Main.session.connection.send(bytes);
        }
        return sent;
    }

    public static boolean decline(EntryList entry, String text) {
        boolean sent = false;
        byte[] bytes;
        if (entry != null && (bytes = Main.session.packetBuilder.buildConferenceDecline(entry, text)) != null) {
            sent = true;
            Main.session.connection.send(bytes);
        }
        return sent;
    }

    public static boolean sendText(EntryList entry, String text) {
        boolean sent = false;
        byte[] bytes;
        if (entry != null && (bytes = Main.session.packetBuilder.buildConferenceMessage(entry, text)) != null) {
            sent = true;
            Main.session.connection.send(bytes);
        }
        return sent;
    }

    /**
     * The conference is removed locally even when no logoff packet could be built.
     */
    public final boolean leave(EntryList entry) {
        boolean sent = false;
        if (entry != null) {
            byte[] msg;
            if ((msg = Main.session.packetBuilder.buildConferenceLogoff(entry)) != null) {
                sent = true;
                Main.session.connection.send(msg);
            }
            removeConference(entry);
        }
        return sent;
    }

    /**
     * Walks backwards because each leave() removes that channel from the list, which would shift
     * higher indices.
     */
    public final void leaveAll() {
        int count = channels.size();
        for (int index = count - 1; index >= 0; index--) {
            leave(channels.getChannel(index));
        }
    }

    /**
     * Closes the tab before clearing the entry and dropping it from the channel list.
     */
    public final void removeConference(EntryList entry) {
        if (entry != null) {
            Main.closeConference(entry);
            entry.clear();
            channels.removeChannel(entry.name);
        }
    }

    public static void showConference(EntryList entry) {
        int index;
        if (entry != null && (index = Main.openConference(entry)) >= 0) {
            Main.tabBar.setSelectedIndex(index);
        }
    }

    /**
     * Builds a throwaway entry, never added to channels, just to send a logoff for a conference
     * the list does not hold.
     */
    private static boolean leaveUnknown(String name, String member) {
        boolean sent = false;
        EntryList entry = new EntryList();
        FontSettings.copyFrom(entry, Main.settings);
        entry.name = name;
        entry.addEntry(-1, member, false);
        byte[] buffer;
        if ((buffer = Main.session.packetBuilder.buildConferenceLogoff(entry)) != null) {
            sent = true;
            Main.session.connection.send(buffer);
        }
        return sent;
    }

    /**
     * Acts only on the FrameNotify Exit result and always returns 0.
     */
    public final int resolve(String screen, String action, String result) {
        Vector pending;
        EntryList entry;
        // pending holds the conference entry and, optionally, a decline text
        if (screen.equals("FrameNotify") && action.equals("Exit") && (pending = ChatRequestCanvas.instance.notification.pending) != null && (entry = (EntryList) pending.elementAt(0)) != null) {
            if (result.equals("After Join")) {
                join(entry);
                showConference(entry);
            } else if (result.equals("After Decline")) {
                // With no decline text in pending, an empty text is sent.
                String name = "";
                if (pending.size() > 1) {
                    name = (String) pending.elementAt(1);
                }
                decline(entry, name);
                removeConference(entry);
            } else if (result.equals("After Close")) {
                removeConference(entry);
            }
        }
        return 0;
    }
}
