/*
 * Keeps the running application in a static field, set in onCreate, for code that has no Context.
 */
package jiguang.chat.application;

import android.app.Application;
import android.content.Context;

public class JGApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
