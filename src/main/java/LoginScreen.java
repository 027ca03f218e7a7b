/*
 * Builds a login form with ID and password fields and a menu of commands, and reports each choice
 * to one listener as an "Exit" event whose text names the action. One shared instance is created
 * by open, which replaces the listener and refills the fields from Main's stored credentials
 * before showing the form. Every command first copies the field values back into Main and sets
 * identityChanged when either value differs. close releases the instance, so the next open builds
 * a new form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends Form implements CommandListener {
   private CommandSet commands;
   private TextField yahooIdField;
   private TextField passwordField;
   private Image headerImage;
   private Alert alert;
   /**
    * Its name "FrameLogin" is what the listener receives with each event.
    */
   public CallbackRegistry frame = new CallbackRegistry("FrameLogin");
   public static LoginScreen instance;

   public LoginScreen() {
      super("Nefanasa Yahoo");
      this.commands = new CommandSet();
      // The 28-pixel header is drawn once: the title is drawn five times in different colours at
      // offsets, then the icon and a 2-pixel black bar along rows 0-1 and rows 26-27.
      this.headerImage = Image.createImage(this.getWidth(), 28);
      Graphics graphics = this.headerImage.getGraphics();
      graphics.setColor(128, 128, 128);
      graphics.drawString("Nefanasa Yahoo", 125, 0, 0);
      graphics.setColor(0, 240, 0);
      graphics.drawString("Nefanasa Yahoo", 60, -5, 0);
      graphics.setColor(245, 241, 73);
      graphics.drawString("Nefanasa Yahoo", 40, 15, 0);
      graphics.setColor(105, 96, 230);
      graphics.drawString("Nefanasa Yahoo", 110, 10, 0);
      graphics.setColor(255, 0, 0);
      graphics.drawString("Nefanasa Yahoo", 26, 5, 0);
      graphics.drawImage(ImageList.loadImage("/icon.png"), 0, 2, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.getWidth(), 2);
      graphics.fillRect(0, 26, this.getWidth(), 2);
      this.buildUi();
   }

   private void buildUi() {
      this.deleteAll();
      this.append(this.headerImage);
      // Both fields accept up to 255 characters; constraint 0 is TextField.ANY and 65536 is
      // TextField.PASSWORD, which masks the typed text.
      this.yahooIdField = new TextField("Yahoo ID", "", 255, 0);
      this.passwordField = new TextField("Yahoo Password", "", 255, 65536);
      this.append(this.yahooIdField);
      this.append(this.passwordField);
      this.commands.removeCommands(this);
      this.commands.addLabel("Connect");
      this.commands.addLabel("Close");
      this.commands.addLabel("Status");
      // Form items appear as header, ID, password, then donation text; the label calls around this
      // line only shape the command menu.
      this.append(TextResources.getDonationText());
      this.commands.addLabel("Setting");
      this.commands.addLabel("System Info");
      this.commands.addLabel("About");
      this.commands.attachCommands(this, this);
      this.loadIdentity();
   }

   private void loadIdentity() {
      this.yahooIdField.setString(Main.loginId);
      this.passwordField.setString(Main.password);
   }

   private void saveIdentity() {
      // Comparison and storage use the stripped ID, so an ID that differs only in what
      // stripYahooDomain removes does not count as a change.
      String id = Utils.stripYahooDomain(this.yahooIdField.getString());
      String pass = this.passwordField.getString();
      // The fields are written back only when they differ, so identityChanged stays false for
      // unchanged input.
      if (!id.equals(Main.loginId) || !pass.equals(Main.password)) {
         Main.identityChanged = true;
         Main.loginId = id;
         Main.password = pass;
      }
   }

   /**
    * Disposes the registry and commands and drops the field references; afterwards the instance
    * cannot handle commands.
    */
   private void release() {
      if (this.frame != null) {
         this.frame.dispose();
         this.frame = null;
      }

      if (this.commands != null) {
         this.commands.dispose();
         this.commands = null;
      }

      this.yahooIdField = null;
      this.passwordField = null;
      this.alert = null;
   }

   private void display() {
      this.loadIdentity();
      Main.showForm(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Runs before every branch, so typed values are kept in Main even when the user picks Close
      // or Setting.
      this.saveIdentity();
      String label = command.getLabel();
      if (label.equals("Close")) {
         // Replacing the items and removing the commands leaves only a wait message and no
         // commands while the listener handles the exit.
         this.deleteAll();
         this.commands.removeCommands(this);
         this.append("Please Wait");
         this.frame.dispatchString("Exit", "After Close");
      } else if (label.equals("Connect")) {
         // Connect proceeds only when both values are non-empty; otherwise an alert with FOREVER
         // timeout stays until the user dismisses it.
         if (Main.loginId.length() != 0 && Main.password.length() != 0) {
            // Credentials are persisted before the listener is told to connect.
            Main.saveIdentityIfChanged();
            this.frame.dispatchString("Exit", "After Connect");
         } else {
            this.alert = new Alert("Connect");
            this.alert.setTimeout(Alert.FOREVER);
            this.alert.setString("Please enter Yahoo ID and Password!");
            Main.showAlert(this.alert);
         }
      } else if (label.equals("Setting")) {
         this.frame.dispatchString("Exit", "After Setting");
      } else if (label.equals("Status")) {
         this.frame.dispatchString("Exit", "After Status");
      } else if (label.equals("System Info")) {
         this.frame.dispatchString("Exit", "After System Info");
      } else if (label.equals("About")) {
         this.frame.dispatchString("Exit", "After About");
      }
   }

   public static void open(Object listener) {
      if (instance == null) {
         instance = new LoginScreen();
      }

      // Clearing before adding means exactly one listener, the latest caller, receives events.
      instance.frame.clear();
      instance.frame.add(listener);
      instance.display();
   }

   public static void close() {
      if (instance != null) {
         instance.release();
         instance = null;
      }

   }
}
