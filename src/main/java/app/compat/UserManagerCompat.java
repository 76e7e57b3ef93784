package app.compat;

import android.content.Context;
import android.os.UserManager;

public abstract class UserManagerCompat {

    /**
     * Requires API 24, where UserManager.isUserUnlocked was added.
     */
    public static boolean isUserUnlocked(Context context) {
        return UserManagerImpl.isUserUnlocked(context);
    }

    public abstract static class UserManagerImpl {
        public static boolean isUserUnlocked(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
