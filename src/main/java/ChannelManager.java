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

    public final int insertChannel(final int n, final EntryList channel) {
        int channel2;
        if (n >= 0 && n < channels.size()) {
            channels.insertElementAt(channel, n);
            channel2 = n;
        } else {
            channels.addElement(channel);
            channel2 = channels.size() - 1;
        }
        return channel2;
    }

    private boolean removeChannelAt(final int n) {
        final boolean b = false;
        boolean b2;
        if (n >= 0 && n < channels.size()) {
            channels.removeElementAt(n);
            b2 = true;
        } else {
            b2 = b;
        }
        return b2;
    }

    public final boolean removeChannel(final String s) {
        return removeChannelAt(indexOfChannel(s));
    }

    public final EntryList getChannel(final int n) {
        EntryList channel;
        if (n >= 0 && n < channels.size()) {
            channel = (EntryList) channels.elementAt(n);
        } else {
            channel = null;
        }
        return channel;
    }

    public final EntryList findChannel(final String s) {
        final int indexOfChannel;
        return getChannel(indexOfChannel = indexOfChannel(s));
    }

    private int indexOfChannel(final String anObject) {
        if (anObject != null) {
            for (int size = channels.size(), i = 0; i < size; ++i) {
                final EntryList channel;
                if ((channel = getChannel(i)) != null && channel.name.equals(anObject)) {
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

    public static int addMember(final EntryList channel, final String s, final boolean b) {
        final int n = -1;
        int n2 = n;
        if (channel != null) {
            if (s == null) {
                n2 = n;
            } else {
                final int b2;
                if ((b2 = channel.indexOfEntry(s)) < 0) {
                    n2 = channel.addEntry(-1, s, b);
                } else {
                    final MemberState member;
                    if ((member = channel.getEntry(b2)) != null) {
                        member.selected = b;
                    }
                }
            }
        }
        return n2;
    }

    public final EntryList createChannel(final String name, final Vector vector, final String topic) {
        final EntryList channel = new EntryList();
        FontSettings.copyFrom(channel, Main.settings);
        channel.name = name;
        channel.hint = Main.session.packetBuilder.userId;
        channel.text = topic;
        channel.defaultIndex = 255;
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final String s;
            if ((s = (String) vector.elementAt(i)) != null && !s.equals(Main.session.packetBuilder.userId)) {
                addMember(channel, s, false);
            }
        }
        this.insertChannel(-1, channel);
        return channel;
    }

    public final void handleChannelError(final YmPacketReader packet) {
        final String lookup = packet.lookup("57");
        final String lookup2 = packet.lookup("14");
        final String lookup3 = packet.lookup("16");
        String s;
        if (lookup2 == null) {
            if (lookup3 != null) {
                s = lookup3;
            } else {
                s = "Unknown Error";
            }
        } else {
            s = lookup2;
        }
        final EntryList channel;
        if ((channel = this.findChannel(lookup)) != null) {
            Main.closeConference(channel);
            this.removeChannel(lookup);
        }
        Alerts.showError(lookup, s);
    }

    public final EntryList updateChannel(final YmPacketReader packet, final boolean b) {
        final String lookup = packet.lookup("50");
        final String lookup2 = packet.lookup("57");
        final String topic = Utils.valueOrDefault(packet.lookup("58"), "");
        final int intOr = Utils.parseIntOr(packet.lookup("13"), 0);
        if (lookup2 != null) {
            if (lookup == null) {
                return null;
            }
            EntryList channel;
            if ((channel = this.findChannel(lookup2)) == null) {
                channel = new EntryList();
                FontSettings.copyFrom(channel, Main.settings);
            }
            if (b) {
                channel.clearEntries();
            }
            channel.name = lookup2;
            channel.hint = lookup.toLowerCase();
            channel.text = topic;
            channel.defaultIndex = intOr;
            if (!channel.hint.equals(Main.session.packetBuilder.userId)) {
                addMember(channel, channel.hint, true);
            }
            addMembersFrom(channel, "52", false, packet);
            addMembersFrom(channel, "53", true, packet);
            final int tabIndex;
            if ((tabIndex = Main.tabBar.indexOfTab("conf-" + channel.name, false)) >= 0) {
                return null;
            }
            return channel;
        } else {
            return null;
        }
    }

    private void addMembersFrom(final EntryList channel, final String anObject, final boolean b, final YmPacketReader packet) {
        final KeyValueList store = packet.store;
        for (int size = store.keys.size(), i = 0; i < size; ++i) {
            final String s;
            if ((s = (String) store.keys.elementAt(i)).equals(anObject)) {
                final String s2;
                if ((s2 = (String) store.values.elementAt(i)) == null) {
                    continue;
                }
                final String lowerCase;
                if ((lowerCase = s2.toLowerCase()).equals(Main.session.packetBuilder.userId)) {
                    continue;
                }
                addMember(channel, lowerCase, b);
            }
        }
    }

    public final void handleJoin(final YmPacketReader packet) {
        final String lookup = packet.lookup("57");
        final String lookup2 = packet.lookup("53");
        final EntryList channel;
        if (lookup != null && lookup2 != null && (channel = this.findChannel(lookup)) != null) {
            final int b;
            if ((b = channel.indexOfEntry(lookup2)) < 0) {
                channel.addEntry(-1, lookup2, true);
            } else {
                final MemberState member;
                if ((member = channel.getEntry(b)) != null) {
                    member.selected = true;
                }
            }
            this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + lookup2);
        }
    }

    public final void handleDecline(final YmPacketReader packet) {
        final String lookup = packet.lookup("57");
        final String lookup2 = packet.lookup("54");
        final String lookup3 = packet.lookup("14");
        final EntryList channel;
        if (lookup != null && lookup2 != null && (channel = this.findChannel(lookup)) != null) {
            final int b;
            if ((b = channel.indexOfEntry(lookup2)) >= 0) {
                channel.removeEntry(b);
            }
            this.addInfoMessage(channel, "<red><b>Decline: </b><blue>" + lookup2 + " <black>" + lookup3);
        }
    }

    public final void handleLeave(final YmPacketReader packet) {
        final String lookup = packet.lookup("57");
        final String lookup2 = packet.lookup("56");
        final EntryList channel;
        if (lookup != null && lookup2 != null && (channel = this.findChannel(lookup)) != null) {
            final int b;
            if ((b = channel.indexOfEntry(lookup2)) >= 0) {
                channel.removeEntry(b);
            }
            this.addInfoMessage(channel, "<red><b>Leave: </b><blue>" + lookup2);
        }
    }

    public final int handleMessage(final YmPacketReader packet) {
        final String lookup = packet.lookup("57");
        final String lookup2 = packet.lookup("3");
        final String lookup3 = packet.lookup("14");
        final String lookup4 = packet.lookup("16");
        if (lookup != null && lookup2 != null && lookup3 != null) {
            EntryList channel;
            if ((channel = this.findChannel(lookup)) != null) {
                final int b = channel.indexOfEntry(lookup2);
                if (b < 0) {
                    channel.addEntry(-1, lookup2, true);
                    this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + lookup2);
                } else {
                    final MemberState member;
                    if ((member = channel.getEntry(b)) != null && !member.selected) {
                        member.selected = true;
                        this.addInfoMessage(channel, "<green><b>Join: </b><blue>" + lookup2);
                    }
                }
                this.addNoticeMessage(channel, "<blue><b>" + lookup2 + ": </b></blue>" + lookup3);
                return 1;
            } else if (lookup != null && lookup2 != null) {
                // Unknown channel: remember it until the channel is set up
                this.resetPending();
                this.pending.addElement(lookup);
                this.pending.addElement(lookup2);
                return 2;
            } else if (lookup4 != null) {
                this.addInfoMessage(channel, "<red><b>Notify: </b></blue>" + lookup4);
            }
        } else if (lookup4 != null) {
            Alerts.showError(lookup, lookup4);
        }
        return 0;
    }

    public final ChatLine addInfoMessage(final EntryList channel, final String s) {
        return addMessage(channel, 3, s);
    }

    private ChatLine addNoticeMessage(final EntryList channel, final String s) {
        channel.dirty = true;
        Main.soundPlayer.playConference();
        return addMessage(channel, 1, s);
    }

    public final ChatLine addWarningMessage(final EntryList channel, final String s) {
        return addMessage(channel, 2, s);
    }

    private static ChatLine addMessage(final EntryList channel, final int type, final String s) {
        final ChatLine message;
        (message = new ChatLine()).item = Main.markupParser.parse(s);
        message.index = type;
        channel.addItem(message);
        // Drop the oldest message once the history limit is exceeded
        if (channel.size() > Main.conferenceMaxMessage) {
            channel.removeItem(0);
        }
        Main.openConference(channel);
        return message;
    }
}
