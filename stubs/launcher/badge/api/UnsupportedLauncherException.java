// Stand-in for launcher.badge.api.UnsupportedLauncherException (a launcher badge library, not served
// by a registry): thrown by BadgeUpdater when the launcher can't show a badge for the app.
package launcher.badge.api;

public class UnsupportedLauncherException extends Exception {

    public UnsupportedLauncherException(String message) {
        super(message);
    }
}
