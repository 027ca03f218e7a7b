/*
 * Shows either one formatted message (mode 0, "Preview") or a numbered list of strings (mode 1,
 * "Recent") in a ListPanel, and reports Cancel or OK to one listener as an "Exit" event. open
 * reuses a single shared instance, renames its registry to the caller's frame name, repopulates
 * view and commands for the mode, then replaces the listener. On OK the chosen string is left in
 * selected for the listener to read; close disposes the panel, commands and registry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PreviewCanvas extends Canvas implements CommandListener {
   private CommandSet commands;
   private ListPanel view;
   public String selected = "";
   /**
    * 0 for the single message, 1 for the selectable list; keyPressed reads it to decide whether
    * FIRE confirms.
    */
   private int mode = 0;
   /**
    * Holds the shown strings in display order, so a row index from the panel maps straight back to
    * its entry.
    */
   private Vector items = new Vector();
   public CallbackRegistry frame = new CallbackRegistry("FramePreview");
   public static PreviewCanvas instance;

   public PreviewCanvas() {
      this.setTitle("Preview");
      this.commands = new CommandSet();
      this.view = new ListPanel(this);
      this.view.imageStore = Main.imageList;
   }

   private void dispose() {
      if (this.frame != null) {
         this.frame.dispose();
         this.frame = null;
      }

      if (this.commands != null) {
         this.commands.dispose();
         this.commands = null;
      }

      if (this.view != null) {
         this.view.release();
         this.view = null;
      }

      this.selected = null;
      this.items = null;
   }

   private void populate(int mode, Object data) {
      this.commands.removeCommands(this);
      if (mode == 0) {
         this.setTitle("Preview");
         instance.showMessage((String)data);
         this.view.pixelScroll = true;
         this.view.highlightColor = TextPainter.packRgb(200, 224, 250);
         this.view.navKeysEnabled = true;
         this.view.numberKeysEnabled = false;
      } else {
         this.setTitle("Recent");
         instance.showItems((Vector)data);
         this.view.highlightColor = TextPainter.packRgb(36, 93, 219);
         this.view.pixelScroll = false;
         this.view.navKeysEnabled = true;
         this.view.numberKeysEnabled = false;
         // OK exists only in list mode; Cancel is added in both modes below.
         this.commands.addLabel("OK");
      }

      this.commands.addLabel("Cancel");
      this.mode = mode;
      this.commands.attachCommands(this, this);
   }

   private void showMessage(String text) {
      this.items.removeAllElements();
      this.view.addItem(-1, "", BuddyList.formatMessage(2, text, null));
   }

   private void showItems(Vector list) {
      this.items.removeAllElements();

      // Newest entries last in the list, shown first and numbered from 1.
      for(int i = list.size() - 1; i >= 0; --i) {
         String entry = (String)list.elementAt(i);
         if (entry != null) {
            this.items.addElement(entry);
            // The number is taken after adding, so skipped nulls leave no gaps; for example, [a,
            // null, c] shows "1.c" then "2.a".
            this.view.addItem(-1, "", Main.markupParser.parsePlain((new StringBuffer(String.valueOf(this.items.size()))).append(".").append(entry).toString(), false));
         }
      }

   }

   private void show() {
      Main.showCanvas(this);
   }

   public final void paint(Graphics graphics) {
      this.view.paintList(graphics, 0, 0, this.getWidth(), this.getHeight());
   }

   private void confirmSelection() {
      int index;
      // With no selection, selected keeps its earlier value, yet "After OK" is still sent.
      if ((index = this.view.selectedIndex) >= 0 && this.items != null) {
         this.selected = (String)this.items.elementAt(index);
      }

      this.frame.dispatchString("Exit", "After OK");
   }

   public final void commandAction(Command command, Displayable displayable) {
      String label = command.getLabel();
      if (label.equals("Cancel")) {
         this.frame.dispatchString("Exit", "After Cancel");
      } else if (label.equals("OK")) {
         this.confirmSelection();
      }

   }

   public final void keyPressed(int keyCode) {
      // Every key or pointer event restarts the backlight timer before it is handled.
      Main.resetBacklightTimer();
      this.view.handleKeyPressed(keyCode);
      // In list mode a FIRE game action confirms; KEY_NUM5 is excluded because getGameAction can
      // map it to FIRE, so only the dedicated select key confirms.
      if (this.mode == 1 && keyCode != Canvas.KEY_NUM5 && this.getGameAction(keyCode) == Canvas.FIRE) {
         this.confirmSelection();
      }

   }

   public final void keyReleased(int keyCode) {
      Main.resetBacklightTimer();
      this.view.handleKeyReleased(keyCode);
   }

   public final void pointerPressed(int x, int y) {
      Main.resetBacklightTimer();
      this.view.handlePointer(x, y);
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

   public static void open(Object listener, String frameName, int mode, Object data) {
      if (instance == null) {
         instance = new PreviewCanvas();
      }

      // The callbacks receive this caller-given name, not "FramePreview".
      instance.frame.name = frameName;
      // instance is already set at this point, and populate relies on it when it fills the view.
      instance.populate(mode, data);
      instance.frame.clear();
      instance.frame.add(listener);
      instance.show();
   }

   /**
    * After dispose, instance is null, so the next open builds a new canvas.
    */
   public static void close() {
      if (instance != null) {
         instance.dispose();
         instance = null;
      }

   }
}
