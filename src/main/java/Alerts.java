/*
 * Builds an error Alert with no image and an Alert.FOREVER timeout, so it stays until dismissed,
 * and hands it to Main.showAlert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class Alerts {
    public static void showError(String title, String text) {
        Alert alert = new Alert(Utils.valueOrDefault(title, "Conference"), text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Main.showAlert(alert);
    }
}
