/*
 * Shows one reusable message screen: a coloured header, a word-wrapped body the user can scroll
 * with up and down, and soft keys chosen by a dialog type. showMessage builds or reuses the static
 * instance, replaces the registered listener, then sets type, header and text; pressing a soft key
 * sends an "Exit" string naming that key to the listener through the callback registry. Type 0
 * also starts a tick thread whose callbacks repaint the canvas, and each paint advances a five-dot
 * progress animation. Text is rewrapped lazily on paint whenever setMessage has marked it dirty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas   extends  Canvas
                                implements  CommandListener, TimerListener
{
    private CommandSet softKeys ;
    /**
     * Sizes of the five progress dots, each moving between 8 and 15 pixels as advanceDots runs.
     */
    private int[] dotSizes;
    private TickThread dotTimer;
    /**
     * Dot currently shrinking, or -1 before any dot has reached full size.
     */
    private int activeDot ;
    /**
     * Dot currently growing; dotGrowing says whether the index moves right (true) or left.
     */
    private int dotIndex ;
    private boolean dotGrowing ;
    /**
     * Set true only for dialog type 0; gates paintProgress entirely.
     */
    private boolean showButtons ;
    
    /**
     * Last type passed to showDialog, so refresh() can rebuild the same soft keys.
     */
    private int dialogType  ;
    private String message ;
    /**
     * The message wrapped into display lines by paintBody; selection indexes into it.
     */
    private Vector lines ;

    /**
     * Set by setMessage and cleared by paintBody, which rewraps only while it is set.
     */
    private boolean textDirty ;
    
    public int      lineHeight;
    private int     textAnchor;
    
    private String header ;
    /**
     * Recomputed at every paint from the font height, so it is 0 until the first paint.
     */
    private int    headerHeight;    

    public int     headerTextColor        ;
    public int     headerColor            ;
    public int     highlightColor         ;
    public int     bodyColor              ; 
    
    public boolean             overlayEnabled;
    private TextPainter        painter        ;    
    /**
     * Selected line, moved by up and down keys and reset to 0 for each new message.
     */
    private int                selection      ;    
    public CallbackRegistry     frame;
        

            /**
             * Shared instance created lazily by showMessage and cleared by dispose.
             */
            public static MessageCanvas    instance;

    public MessageCanvas() {
             super();
             setTitle("Nefanasa Yahoo");
             dotSizes    = new int[5];
             dotTimer = null;
             
             activeDot   = -1;
             dotIndex    =  0;
             dotGrowing  =  true;
             showButtons  = false;
             dialogType    = 1;
             message      =  "";
             lines     =  new Vector();
             textDirty    =  false;
             lineHeight   =  4;
             textAnchor   =  4;
             header       =  "";
             headerHeight =  0;             
             headerTextColor = TextPainter.packRgb(255, 255, 255);
             headerColor     = TextPainter.packRgb( 11,  54, 157);
             highlightColor  = TextPainter.packRgb(255,   0,   0);
             bodyColor       = TextPainter.packRgb(255, 255, 255);
             overlayEnabled  = false;
             painter         = new TextPainter(null);
             selection       = 0;
             frame           = new CallbackRegistry("FrameWait");
             softKeys         = new CommandSet();
             // resetDots must run after dotSizes is allocated, since it writes all five entries.
             resetDots();
    }

    /**
     * Called only from dispose(), which then drops the instance; the tick thread is stopped before
     * the registry, commands and painter are disposed.
     */
    private void release() {
            if (dotTimer != null) {
                  dotTimer.stop();
                  dotTimer   = null;
            }
            if (frame  != null) {
                  frame.dispose();
                  frame  = null;
            }
            if (softKeys != null) {
                     softKeys.dispose();
                     softKeys     = null;
            }
            if (painter != null) {
                     painter.detach();
                     painter  = null;
            }                                   
            lines.removeAllElements();
            lines      = null;
            message   = null;
    }
    
    /**
     * Rebuilds soft keys for the stored dialogType; for type 0 this restarts the animation from
     * the first dot.
     */
    public final void refresh() {
            showDialog(dialogType);
    }
    public final void display() {
            Main.showCanvas(this);
    }    

    private synchronized void setHeader(String value) {
            header      = value;
            repaint();
    }

    /**
     * Selection is reset because old line positions no longer apply to the new text.
     */
    public final synchronized void setMessage(String value) {
            message       =  value;
            textDirty     =  true;
            selection     = 0;  
            
            repaint();
    }    

    /**
     * Commands are removed first so labels from the previous type do not accumulate; each case
     * then adds its labels, sets whether the progress box shows, and starts or stops the tick
     * thread. A type outside 0..6 adds no labels and leaves showButtons and the timer as they
     * were, yet is still stored in dialogType.
     */
    public final synchronized void showDialog(int type) {
            softKeys.removeCommands(this);            
            switch (type) {
                  
                case 0:
                        softKeys.addLabel("Cancel");
                        showButtons  = true;
                        // Dots restart from the first position each time the wait dialog opens.
                        resetDots();
                        startWait();
                        break;
                case 1:
                        softKeys.addLabel("Close");
                        showButtons  = false;
                        stopWait();                        
                        break;
                case 2:
                        softKeys.addLabel("Yes");
                        softKeys.addLabel("No");
                        showButtons  = false;
                        stopWait();
                        break;
                case 3:
                        softKeys.addLabel("Force Close");
                        showButtons  = false;
                        stopWait();
                        break;
                case 4:
                        softKeys.addLabel("OK");
                        showButtons  = false;
                        stopWait();                   
                        break;
                case 5:
                        softKeys.addLabel("Connect");
                        softKeys.addLabel("Close");
                        showButtons  = false;
                        stopWait();
                        break;
                case 6:
                        softKeys.addLabel("Reconnect");
                        softKeys.addLabel("Close");
                        showButtons  = false;
                        stopWait();
                        break;                        
            }        
            softKeys.attachCommands(this,this);
            dialogType  = type;
    }

    /**
     * Returns the animation to its start: no shrinking dot, first dot growing rightwards, all five
     * at the minimum size 8.
     */
    private synchronized void resetDots() {
            
            activeDot   = -1;
            dotIndex    = 0;
            dotGrowing  = true;
            int  i;
            for ( i = 0; i <= 4; ++i) {
                  dotSizes[i] = 8;
            }            
    }

    private synchronized void startWait() {
                 // Stopping first keeps a single tick thread per canvas, so repeated type-0
                 // dialogs do not stack timers.
                 stopWait();
                 dotTimer = new TickThread();
                 // this canvas repaints on every tick callback
                 dotTimer.listeners.add(this);
                 dotTimer.start();
       
    }

    private synchronized void stopWait() {
            if  (dotTimer != null) {
                    dotTimer.stop();
                    dotTimer = null;
            }            
    }   

    private void paintHeader(Graphics g) {
            painter.setColor(headerColor);
            // Band height comes from paint(), so this must run after headerHeight is set there.
            g.fillRect(0,0,getWidth(),headerHeight);
            painter.setBold(true);
            painter.setColor(headerTextColor);
            TextPainter.drawText(g,header,2,1,getWidth() - 2,headerHeight,0,textAnchor);
    }
    
    
    private void paintBody(Graphics g) {
            int w          = getWidth();
            int h          = getHeight();
            painter.setColor(bodyColor);
            // Clears everything below the header; the three overlapping blue squares after it
            // scale with percentOfSize and sit at the bottom left.
            g.fillRect(0, headerHeight, w, h - headerHeight);
            painter.setColor(36,93,219);
            g.fillRect(percentOfSize( 0),h - percentOfSize(40),percentOfSize(40),percentOfSize(40));
            
            painter.setColor(65,138,229);
            g.fillRect(percentOfSize(25),h - percentOfSize(50),percentOfSize(30),percentOfSize(30));
            
            painter.setColor(134,191,248);
            g.fillRect(percentOfSize(45),h - percentOfSize(30),percentOfSize(20),percentOfSize(20));
                

            painter.setBold(false);
            // The flag is cleared before wrapping, so a setMessage that lands during the wrap sets
            // it again and the loop wraps once more. Width w-4 leaves a 2-pixel margin on each
            // side matching the x=2 used by drawTextBlock.
            while (textDirty) {
                   textDirty    = false;
                   TextPainter.wrapText(g,message,lines,w-4);
            }            
            painter.setColor(highlightColor);
            TextPainter.drawTextBlock(g,lines,2, headerHeight + 2, w - 2, h, 1,lineHeight,2,selection);

    }

    private void paintProgress(Graphics g) {
            if (! showButtons) {
                   return; 
            }            
            // Anchored bottom right: on a 176-pixel-wide screen cx is 128, so the grey box spans x
            // 84 to 174 and the dots sit at 98, 113, 128, 143 and 158.
            int cx      = getWidth() - 48;
            int cy      = getHeight() - 15;
            painter.setColor(156,156,156);
            g.fillRect(cx - 44, cy - 10, 90,21);
            painter.setColor(255,255,255);
            g.fillRect(cx - 42, cy - 8, 86,17);
            paintDot(g,cx - 30,cy,dotSizes[0]);
            paintDot(g,cx - 15,cy,dotSizes[1]);
            paintDot(g,cx     ,cy,dotSizes[2]);
            paintDot(g,cx + 15,cy,dotSizes[3]);
            paintDot(g,cx + 30,cy,dotSizes[4]);
            // The animation steps once per paint, so its speed follows how often repaint is
            // triggered, normally by tick callbacks.
            advanceDots();    
    }

    private void paintDot(Graphics g,int cx, int cy, int size) {
           // Centres the square on cx,cy; drawRect covers size+1 pixels, and the fill from offset
           // 2 with size-3 leaves a one-pixel gap inside the outline.
           int left  =  cx - size / 2;
           int top   =  cy - size / 2;
           int w     =  size;
           int h     =  size;
           painter.setColor(85,163,255);
           g.drawRect(left,top,w,h);
           painter.setColor(0,88,238);
           g.fillRect(left + 2, top + 2,w - 3,h - 3);
    }         

    // Grows the current dot to full size, shrinks the previous one, and bounces back and forth across the five dots.
    private void advanceDots() {
            // Each call grows dotSizes[dotIndex] by one; when it reaches 15 it becomes activeDot
            // and the index moves on. activeDot then loses one per call, so after dot 0 reaches 15
            // at call 7 it is back to 8 at call 13, one call before dot 1 reaches 15.
            if (dotGrowing) {
                  dotSizes[dotIndex] ++;
                  if (dotSizes[dotIndex] == 15) {
                        activeDot    = dotIndex;
                        dotIndex    ++;
                        // Past either end the direction flips; at the right end the index stays on
                        // dot 4, at the left end it jumps to dot 1.
                        if (dotIndex == 5) {
                                dotIndex      = 4;
                                dotGrowing    = false;
                        }
                  }
            } else {
                dotSizes[dotIndex] ++;
                if (dotSizes[dotIndex] == 15) {
                        activeDot    = dotIndex;
                        dotIndex    --;
                        if (dotIndex == -1) {
                                   dotIndex     = 1;
                                   dotGrowing   = true;
                        }
                }                
            }
            if (activeDot >= 0 && activeDot <= 4 ) {
                 dotSizes[activeDot]   -- ;
            }
    }

    // Percentage of the smaller side of the area below the header.
    private int percentOfSize(int percent) {
            int smaller  = getHeight() - headerHeight;
            // Example: 176x208 with an 18-pixel header gives min(190,176)=176, so
            // percentOfSize(40) is 7040/100 = 70.
            if (getWidth() < smaller) {
                   smaller      = getWidth();
            }  
            return (percent * smaller / 100); 
    }

    public final void paint(Graphics g) {
            
            try {
                 // headerHeight is rebuilt on every paint as the font height plus 3, read after
                 // painter.setBold(true); a 15-pixel font gives 18. Any exception ends the paint
                 // silently, leaving whatever was already drawn.
                 painter.setTarget(g, 0, 0, getWidth(),getHeight());
                 painter.setBold(true);
                 headerHeight      = 1;
                 headerHeight      += g.getFont().getHeight()  + 2;
                                
                 paintHeader(g);
                 paintBody(g); 
                 paintProgress(g);
                 // The tab bar overlay is drawn last so it sits on top of the dialog.
                 if (! overlayEnabled) {
                       return;
                 }           
                 Main.tabBar.paint(this,g);
            } catch (Exception e) {
            }            
            
    }

    /**
     * Only the up and down game actions move the selection; other keys still pass through the
     * clamp below but cause no repaint.
     */
    private void handleKey(int keyCode) {
            boolean dirty    = false;
            switch (getGameAction(keyCode)) {
                   case DOWN:
                             selection      ++;
                             dirty          = true;                            
                             break;
   
                   case UP:
                             selection      --;
                             dirty          = true;
                             break;
            }
            // With at least one wrapped line this keeps selection within 0..size-1; e.g. with 3
            // lines, DOWN at selection 2 gives 3, clamped back to 2.
            if (selection  < 0) {
                  selection       = 0;
            } else if (selection >= lines.size()) {
                  selection       = lines.size() - 1;
            
            }
            if (dirty) {
                   repaint();
            }
    }
    
    
    
    /**
     * Each soft key label from showDialog maps to an "After <label>" string sent under "Exit" to
     * the registered listener; a label changed in showDialog must be changed here too, or its key
     * sends nothing.
     */
    public final void commandAction(Command c, Displayable d) {
           String label      = c.getLabel();
           if (label.equals("Close")) {
                  frame.dispatchString("Exit","After Close");
           } else if (label.equals("Cancel")) {
                  frame.dispatchString("Exit","After Cancel");
           } else if (label.equals("Yes")) {
                  frame.dispatchString("Exit","After Yes");
           } else if (label.equals("No")) {
                  frame.dispatchString("Exit","After No");
           } else if (label.equals("OK")) {
                  frame.dispatchString("Exit","After OK");
           } else if (label.equals("Force Close")) {
                  frame.dispatchString("Exit","After Force Close");
           } else if (label.equals("Connect")) {
                  frame.dispatchString("Exit","After Connect");
           } else if (label.equals("Reconnect")) {
                  frame.dispatchString("Exit","After Reconnect");
           }           
    }

    /**
     * Tick callback from the wait timer; the repaint it requests is what drives advanceDots.
     * Always returns 0.
     */
    public final int onTimer(String command,int parameter) {
             synchronized(this) {
                       repaint();
             }
             return 0;
    }

    /**
     * With the overlay on, the tab bar sees the key first and the canvas still handles it as well.
     */
    public final void keyPressed(int keyCode) {
            Main.resetBacklightTimer();
            if (overlayEnabled) {
                   Main.tabBar.handleKey(keyCode);
            }
            handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
           Main.resetBacklightTimer();
    } 

    /**
     * Pointer presses only reach the tab bar, and only when the overlay is on.
     */
    public final void pointerPressed(int x, int y) {
           Main.resetBacklightTimer();
           if (overlayEnabled) {
                  Main.tabBar.handlePress(x,y);
           }  
    }     

    public final void pointerReleased(int x, int y) {
           Main.resetBacklightTimer();
    } 

    public final void showNotify() {
           Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
           Main.holdBacklightIfCurrent(this);
    }
    
    /**
     * Clearing the registry first means only this listener hears the exit notice. showDialog runs
     * before the text is set, and setHeader and setMessage each request a repaint.
     */
    public static void showMessage(Object listener, int type, String header, String message) {
          if (instance == null) {
                 instance  = new MessageCanvas();
          }
          instance.frame.clear();
          instance.frame.add(listener);
          instance.showDialog(type);
          instance.setHeader(header);
          instance.setMessage(message);
          instance.display();
         
    }
    /**
     * Releases the instance, stopping any tick thread, so the next showMessage builds a new
     * canvas.
     */
    public static void dispose() {
          if (instance != null) {
                 instance.release();
                 instance   = null;
          }
    }
    
    
    
}
