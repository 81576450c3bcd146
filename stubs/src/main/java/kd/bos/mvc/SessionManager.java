// Stand-in for the platform class of this name: the current user's session, which finds the open
// views by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of this page id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }
}
