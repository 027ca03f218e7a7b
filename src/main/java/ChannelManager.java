import java.util.Vector;

public final class ChannelManager {
    public Vector channels;
    public Vector pending;

    public ChannelManager() {
        channels = new Vector();
        pending = new Vector();
    }

    public final void clear() {
        channels.removeAllElements();
        channels = null;
        pending.removeAllElements();
        pending = null;
    }

    private void resetPending() {
        pending = new Vector();
    }

    /**
     * An index outside 0..size-1, such as -1, appends at the end. The return value is the position
     * the channel actually ended up at.
     */
    public final int insertChannel(final int index, final EntryList channel) {
        int position;
        if (index >= 0 && index < channels.size()) {
            channels.insertElementAt(channel, index);
            position = index;
        } else {
            channels.addElement(channel);
            position = channels.size() - 1;
        }
        return position;
    }

    private boolean removeChannelAt(final int index) {
        boolean removed;
        if (index >= 0 && index < channels.size()) {
            channels.removeElementAt(index);
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    /**
     * Returns false when no channel has this name.
     */
    public final boolean removeChannel(final String name) {
        return removeChannelAt(indexOfChannel(name));
    }

    public final EntryList getChannel(final int index) {
        EntryList channel;
        if (index >= 0 && index < channels.size()) {
            channel = (EntryList) channels.elementAt(index);
        } else {
            channel = null;
        }
        return channel;
    }

    public final EntryList findChannel(final String name) {
        return getChannel(indexOfChannel(name));
    }

    /**
     * Returns the first channel whose name matches exactly, case-sensitively. A null name or no
     * match gives -1, which getChannel and removeChannelAt treat as out of range.
     */
    private int indexOfChannel(final String name) {
        if (name != null) {
            for (int size = channels.size(), i = 0; i < size; ++i) {
                final EntryList channel;
                if ((channel = getChannel(i)) != null && channel.name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public final int size() {
        return channels.size();
    }

    public final void removeAll() {
        channels.removeAllElements();
    }

    /**
     * Returns the new entry's index only when the member was newly added. If the member already
     * exists, only its selected flag is overwritten, and -1 is returned as it is for null input.
     */
    public static int addMember(final EntryList channel, final String member, final boolean active) {
        int index = -1;
        if (channel != null) {
            if (member != null) {
                final int existing;
                if ((existing = channel.indexOfEntry(member)) < 0) {
                    index = channel.addEntry(-1, member, active);
                } else {
                    final MemberState state;
                    if ((state = channel.getEntry(existing)) != null) {
                        state.selected = active;
                    }
                }
            }
        }
        return index;
    }

    /**
     * The own user is the host and is left out of the member list. Everyone else starts inactive
     * until a join or a message marks them active.
     */
    public final EntryList createChannel(final String name, final Vector members, final String topic) {
        final EntryList channel = new EntryList();
        FontSettings.copyFrom(channel, Main.settings);
        channel.name = name;
        channel.host = Main.session.packetBuilder.userId;
        channel.topic = topic;
        channel.color = 255;
        for (int size = members.size(), i = 0; i < size; ++i) {
            final String member;
            if ((member = (String) members.elementAt(i)) != null && !member.equals(Main.session.packetBuilder.userId)) {
                addMember(channel, member, false);
            }
        }
        this.insertChannel(-1, channel);
        return channel;
    }

    /**
     * Key "14" takes precedence over "16" for the text. The conference is closed before the
     * channel is dropped from the list, so the close still sees the channel.
     */
    public final void handleChannelError(final YmPacketReader packet) {
        final String room = packet.lookup("57");
        final String message = packet.lookup("14");
        final String error = packet.lookup("16");
        String text;
        if (message == null) {
            if (error != null) {
                text = error;
            } else {
                text = "Unknown Error";
            }
        } else {
            text = message;
        }
        final EntryList channel;
        if ((channel = this.findChannel(room)) != null) {
            Main.closeConference(channel);
            this.removeChannel(room);
        }
        Alerts.showError(room, text);
    }

    /**
     * Returns null when the packet lacks a room or host, or when a tab for this conference is
     * already open. A channel already in the list is updated in place and is not re-inserted.
     */
    public final EntryList updateChannel(final YmPacketReader packet, final boolean clearMembers) {
        final String host = packet.lookup("50");
        final String room = packet.lookup("57");
        final String topic = Utils.valueOrDefault(packet.lookup("58"), "");
        final int color = Utils.parseIntOr(packet.lookup("13"), 0);
        if (room != null) {
            if (host == null) {
                return null;
            }
            EntryList channel;
            if ((channel = this.findChannel(room)) == null) {
                channel = new EntryList();
                FontSettings.copyFrom(channel, Main.settings);
            }
            // Clearing first makes the member list exactly what this packet names, instead of
            // merging with earlier state.
            if (clearMembers) {
                channel.clearEntries();
            }
            channel.name = room;
            channel.host = host.toLowerCase();
            channel.topic = topic;
            channel.color = color;
            // The order matters because addMember overwrites the flag of an existing entry. A name
            // listed under "53" ends up active even if it also came as host or under "52".
            if (!channel.host.equals(Main.session.packetBuilder.userId)) {
                addMember(channel, channel.host, true);
            }
            addMembersFrom(channel, "52", false, packet);
            addMembersFrom(channel, "53", true, packet);
            if (Main.tabBar.indexOfTab("conf-" + channel.name, false) >= 0) {
                return null;
            }
            return channel;
        } else {
            return null;
        }
    }

    /**
     * Walks every pair rather than using lookup, because the packet can repeat a key once per
     * member. Names are lowercased and the own user is skipped.
     */
    private void addMembersFrom(final EntryList channel, final String key, final boolean active, final YmPacketReader packet) {
        final KeyValueList store = packet.store;
        for (int size = store.keys.size(), i = 0; i < size; ++i) {
            if (((String) store.keys.elementAt(i)).equals(key)) {
                final String value;
                if ((value = (String) store.values.elementAt(i)) == null) {
                    continue;
                }
                final String member;
                if ((member = value.toLowerCase()).equals(Main.session.packetBuilder.userId)) {
                    continue;
                }
                addMember(channel, member, active);
            }
        }
    }

    public final void handleJoin(final YmPacketReader packet) {
        final String room = packet.lookup("57");
        final String who = packet.lookup("53");
        final EntryList channel;
        if (room != null && who != null && (channel = this.findChannel(room)) != null) {
            final int index;
            if ((index = channel.indexOfEntry(who)) < 0) {
                channel.addEntry(-1, who, true);
            } else {
                final MemberState member;
                if ((member = channel.getEntry(index)) != null) {
                    member.selected = true;
                }
            }
            this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + who);
        }
    }

    public final void handleDecline(final YmPacketReader packet) {
        final String room = packet.lookup("57");
        final String who = packet.lookup("54");
        final String reason = packet.lookup("14");
        final EntryList channel;
        if (room != null && who != null && (channel = this.findChannel(room)) != null) {
            final int index;
            if ((index = channel.indexOfEntry(who)) >= 0) {
                channel.removeEntry(index);
            }
            this.addInfoMessage(channel, "<red><b>Decline: </b><blue>" + who + " <black>" + reason);
        }
    }

    public final void handleLeave(final YmPacketReader packet) {
        final String room = packet.lookup("57");
        final String who = packet.lookup("56");
        final EntryList channel;
        if (room != null && who != null && (channel = this.findChannel(room)) != null) {
            final int index;
            if ((index = channel.indexOfEntry(who)) >= 0) {
                channel.removeEntry(index);
            }
            this.addInfoMessage(channel, "<red><b>Leave: </b><blue>" + who);
        }
    }

    /**
     * Returns 1 when the message was shown, 2 when the room is not known yet and was stored in
     * pending, and 0 otherwise.
     */
    public final int handleMessage(final YmPacketReader packet) {
        final String room = packet.lookup("57");
        final String who = packet.lookup("3");
        final String text = packet.lookup("14");
        final String error = packet.lookup("16");
        if (room != null && who != null && text != null) {
            EntryList channel;
            if ((channel = this.findChannel(room)) != null) {
                // A sender who is unknown or marked inactive gets a Join notice before the
                // message, so the list and the log stay in step.
                final int index = channel.indexOfEntry(who);
                if (index < 0) {
                    channel.addEntry(-1, who, true);
                    this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + who);
                } else {
                    final MemberState member;
                    if ((member = channel.getEntry(index)) != null && !member.selected) {
                        member.selected = true;
                        this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + who);
                    }
                }
                this.addReceivedMessage(channel, "<blue><b>" + who + ": </b></blue>" + text);
                return 1;
            } else if (room != null && who != null) {
                // Unknown channel: remember it until the channel is set up
                this.resetPending();
                // pending holds one room followed by its sender, and each reset keeps only the
                // latest pair.
                this.pending.addElement(room);
                this.pending.addElement(who);
                return 2;
            } else if (error != null) {
                this.addInfoMessage(channel, "<red><b>Notify: </b></blue>" + error);
            }
        } else if (error != null) {
            Alerts.showError(room, error);
        }
        return 0;
    }

    public final ChatLine addInfoMessage(final EntryList channel, final String text) {
        return addMessage(channel, 3, text);
    }

    /**
     * Only received messages mark the channel dirty and play the conference sound.
     */
    private ChatLine addReceivedMessage(final EntryList channel, final String text) {
        channel.dirty = true;
        Main.soundPlayer.playConference();
        return addMessage(channel, 1, text);
    }

    public final ChatLine addOwnMessage(final EntryList channel, final String text) {
        return addMessage(channel, 2, text);
    }

    /**
     * Type 1 is received, 2 is own, 3 is info. Every message also reopens the conference view.
     */
    private static ChatLine addMessage(final EntryList channel, final int type, final String text) {
        final ChatLine message;
        (message = new ChatLine()).text = Main.markupParser.parse(text);
        message.type = type;
        channel.addItem(message);
        // Drop the oldest message once the history limit is exceeded
        if (channel.size() > Main.conferenceMaxMessage) {
            channel.removeItem(0);
        }
        Main.openConference(channel);
        return message;
    }
}
