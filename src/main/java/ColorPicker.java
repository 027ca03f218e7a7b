/*
 * Full-screen RGB colour chooser. The upper area is filled with the current colour, and three bars
 * below show the red, green and blue values, with the selected channel framed in white. Number
 * keys and direction keys either pick a channel or change it by a fixed step, and each step is
 * clamped to 0..255. Holding a key lets a TickThread repeat the step. OK and Cancel dispatch an
 * Exit event under the registry name the caller set in show, and the caller reads the result with
 * getColor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ColorPicker extends Canvas implements TimerListener, CommandListener {
    private CommandSet menu;
    private TickThread repeatTimer;
    /**
     * Current red, green and blue; values changed by steps are clamped to 0..255 in adjustChannel.
     */
    private int[] rgb;
    /**
     * Index into rgb of the channel that keys change; keyPressed wraps it into 0..2.
     */
    private int channel;
    /**
     * Signed amount added per step to the selected channel; zero while no change key is held.
     */
    private int channelStep;
    public CallbackRegistry frame;
    public static ColorPicker instance;

    public ColorPicker() {
        rgb = new int[3];
        channel = 0;
        channelStep = 0;
        frame = new CallbackRegistry("FrameColor");
        this.setTitle("Nefanasa Yahoo");
        menu = new CommandSet();
        this.setTitle("Select Color");
        this.setRgb(128, 128, 128);
        (repeatTimer = new TickThread()).listeners.add(this);
        menu.addLabel("OK");
        menu.addLabel("Cancel");
        menu.attachCommands(this, this);
    }

    private void release() {
        if (this.frame != null) {
            this.frame.dispose();
            this.frame = null;
        }
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        if (repeatTimer != null) {
            repeatTimer.stop();
            repeatTimer = null;
        }
    }

    /**
     * Displays this canvas; show calls it after loading the colour.
     */
    private void dismiss() {
        Main.showCanvas(this);
    }

    private void setColor(final Rgb rgb) {
        this.rgb[0] = rgb.red;
        this.rgb[1] = rgb.green;
        this.rgb[2] = rgb.blue;
    }

    private void setRgb(final int red, final int green, final int blue) {
        this.rgb[0] = red;
        this.rgb[1] = green;
        this.rgb[2] = blue;
    }

    public final int getColor() {
        return Rgb.packRgb(this.rgb[0], this.rgb[1], this.rgb[2]);
    }

    /**
     * Resets the tick counter so the repeat delay in onTimer restarts for each press. The thread
     * is started once and then reused.
     */
    private void scheduleRepeat(final int sleepMillis) {
        repeatTimer.sleepMillis = sleepMillis;
        repeatTimer.tickCount = 0;
        if (!repeatTimer.running) {
            repeatTimer.start();
        }
    }

    private void applyChannel() {
        this.adjustChannel(this.channel, this.channelStep);
        this.repaint();
    }

    /**
     * Adds delta, then clamps. At 250 with step 10 the channel becomes 255; at 3 with step -5 it
     * becomes 0.
     */
    private void adjustChannel(final int index, final int delta) {
        this.rgb[index] += delta;
        if (this.rgb[index] > 255) {
            this.rgb[index] = 255;
        } else if (this.rgb[index] < 0) {
            this.rgb[index] = 0;
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Cancel")) {
            this.frame.dispatchString("Exit", "After Cancel");
        } else if (label.equals("OK")) {
            this.frame.dispatchString("Exit", "After OK");
        }
    }

    /**
     * Ticks 1 and 2 are ignored, so the press itself applies the step once and repetition begins
     * from the third tick. After a release the step is zero, so any late tick only repaints.
     */
    public final int onTimer(final String source, final int tick) {
        if (tick > 2) {
            this.applyChannel();
        }
        return 0;
    }

    /**
     * The bottom 48 pixels, plus a 3-pixel gap, form a black panel with three 16-pixel rows; the
     * colour fills the area above it. Each bar's filled width scales the value to 38 pixels: 255
     * gives 38 and 128 gives 19.
     */
    public final void paint(final Graphics graphics) {
        int y = this.getHeight() - 48;
        final TextPainter textPainter;
        (textPainter = new TextPainter(graphics)).setColor(this.rgb[0], this.rgb[1], this.rgb[2]);
        graphics.fillRect(0, 0, this.getWidth(), y - 3);
        textPainter.setColor(0, 0, 0);
        graphics.fillRect(0, y - 3, this.getWidth(), 51);
        for (int i = 0; i < 3; ++i) {
            textPainter.setColor(255, 255, 255);
            graphics.drawString(String.valueOf(this.rgb[i]), 25, y, Graphics.RIGHT | Graphics.TOP);
            if (i == this.channel) {
                textPainter.setColor(255, 255, 255);
            } else {
                textPainter.setColor(128, 128, 128);
            }
            graphics.fillRect(29, y, 40, 14);
            if (i == 0) {
                textPainter.setColor(255, 0, 0);
            } else if (i == 1) {
                textPainter.setColor(0, 255, 0);
            } else if (i == 2) {
                textPainter.setColor(0, 0, 255);
            }
            graphics.fillRect(30, y + 1, 38 * this.rgb[i] / 255, 12);
            y += 16;
        }
    }

    /**
     * Each press first cancels any running repeat and zeros the step, so only the new key's action
     * applies. Channel-select keys leave the step at 0, so applyChannel only repaints. Key 0
     * resets the channel to 128 and returns without arming a repeat. Unmapped keys return
     * unchanged.
     */
    public final void keyPressed(final int keyCode) {
        Main.resetBacklightTimer();
        this.channelStep = 0;
        if (repeatTimer != null) {
            repeatTimer.stopLoop();
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                this.channelStep = -1;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.channelStep = 1;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.channelStep = -5;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.channelStep = 5;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.channelStep = -10;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.channelStep = 10;
                break;
            }
            case Canvas.KEY_NUM0: {
                this.rgb[this.channel] = 128;
                this.repaint();
                return;
            }
            case Canvas.KEY_POUND: {
                this.channelStep = 20;
                break;
            }
            case Canvas.KEY_STAR: {
                this.channelStep = -20;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.channel = 0;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.channel = 1;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.channel = 2;
                break;
            }
            default: {
                switch (this.getGameAction(keyCode)) {
                    case Canvas.RIGHT: {
                        this.channelStep = 1;
                        break;
                    }
                    case Canvas.LEFT: {
                        this.channelStep = -1;
                        break;
                    }
                    case Canvas.DOWN: {
                        ++this.channel;
                        break;
                    }
                    case Canvas.UP: {
                        --this.channel;
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
        }
        // Wraps UP from red to blue and DOWN from blue to red.
        if (this.channel > 2) {
            this.channel = 0;
        } else if (this.channel < 0) {
            this.channel = 2;
        }
        this.applyChannel();
        // Arms the repeat timer with sleepMillis set to 1000; keyReleased stops it.
        this.scheduleRepeat(1000);
    }

    public final void keyReleased(final int keyCode) {
        Main.resetBacklightTimer();
        this.channelStep = 0;
        if (repeatTimer != null) {
            repeatTimer.stopLoop();
        }
    }

    public final void pointerPressed(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    public final void pointerReleased(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    /**
     * Unlike the other frames, the caller also sets the registry name here, so the Exit event
     * carries the name the caller chose.
     */
    public static void show(final Object listener, final String name, final String title, final Rgb rgb) {
        if (ColorPicker.instance == null) {
            ColorPicker.instance = new ColorPicker();
        }
        instance.frame.clear();
        instance.frame.name = name;
        instance.frame.add(listener);
        instance.setTitle(title);
        instance.setColor(rgb);
        instance.dismiss();
    }

    public static void close() {
        if (ColorPicker.instance != null) {
            ColorPicker.instance.release();
            ColorPicker.instance = null;
        }
    }
}
